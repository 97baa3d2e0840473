import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * The game's shared data: fixed-point math at 1024 per unit (angles are degrees shifted left by
 * 10, so 92160 is 90° and y grows downward), the pockets, the heroes and their texts, and the
 * sound switch with the ball-hit sound.
 */
class GameData {

    /**
     * sin of 0..90 degrees, times 1024.
     */
    private static final short[] SINE = {
        0, 18, 36, 54, 71, 89, 107, 125, 143, 160, 178, 195, 213, 230, 248, 265, 282, 299, 316,
        333, 350, 367, 384, 400, 416, 433, 449, 465, 481, 496, 512, 527, 543, 558, 573, 587, 602,
        616, 630, 644, 658, 672, 685, 698, 711, 724, 737, 749, 761, 773, 784, 796, 807, 818, 828,
        839, 849, 859, 868, 878, 887, 896, 904, 912, 920, 928, 935, 943, 949, 956, 962, 968, 974,
        979, 984, 989, 994, 998, 1002, 1005, 1008, 1011, 1014, 1016, 1018, 1020, 1022, 1023, 1023,
        1024, 1024
    };

    /**
     * The six pocket centres in screen coordinates at 1024 per pixel. The table centre is
     * (90624, 106496); the corners lie (±66048, ±95232) from it and the sides (±75606, 0).
     */
    static final int[][] pockets = {
        {24576, 11264}, {156672, 11264},
        {15018, 106496}, {166230, 106496},
        {24576, 201728}, {156672, 201728}
    };

    // 音效开关：soundIndex 0 音效[开]，1 音效[关]
    static boolean soundOn = false;
    static int soundIndex = 1;

    // 三位枭雄：0 刘备，1 孙权，2 曹操
    static final String[] playerNames = {"刘备", "孙权", "曹操"};

    /**
     * strength[stat][hero], 1..8 pips: rows 力量, 精确度, 灵活度.
     */
    static final int[][] strength = {
        {5, 6, 8},
        {7, 5, 6},
        {6, 8, 4}
    };

    // 开场对白，dialogSpeakers[i] % 3 是第 i 句的说话人
    static final int[] dialogSpeakers = {0, 1, 2, 0, 2, 1, 0, 2, 1, 2, 0, 2, 1, 0, 2, 1, 0};
    static final String[] dialogTexts = {
        "二位，天天打打杀杀，累不累啊？",
        "累！打仗太费钱了。",
        "那就换个法子，一杆定天下如何？",
        "一杆？莫非是去钓鱼？",
        "非也，是台球！输的俯首称臣。",
        "台球？江东子弟个个是高手。",
        "我织席贩履多年，手上有功夫。",
        "少吹牛，球桌上见真章！",
        "先说好规矩，不许耍赖。",
        "谁先把黑色九号球打进洞谁赢！",
        "中途把九号球打进去呢？",
        "直接判负，回家种地去。",
        "好！我先跟你们过过招。",
        "我要是赢了，天下就归我了？",
        "连赢两局才算数，别高兴太早。",
        "废话少说，摆球！",
        "二弟三弟，快来给大哥加油！"
    };

    // 轮到出杆时
    static final String[] openingLines = {
        "看好了，这一杆必进！",
        "这桌上的球，都得听我的。",
        "让你见识什么叫真本事。",
        "瞄准……稳住……别抖！",
        "天下大势，就看这一杆了！"
    };

    // 进球之后
    static final String[] pocketLines = {
        "进了！这叫一杆定江山！",
        "漂亮！再来一个！",
        "这球进得干净利落。",
        "看见没？这就是实力。",
        "承让承让，运气而已。",
        "球进洞，天下归心！",
        "如此简单，何足挂齿。",
        "这一杆，可载入史册！"
    };

    // 对方的回应
    static final String[] replyLines = {
        "哼，瞎猫碰上死耗子。",
        "别得意，好戏在后头。",
        "不过是运气好罢了。",
        "有本事下一杆也进。",
        "这也算本事？我闭眼都能进。",
        "笑到最后的才是赢家。",
        "我让着你呢，别当真。",
        "等着瞧，马上让你哭。"
    };

    // 失误之后
    static final String[] missLines = {
        "哎呀，手滑了……",
        "这球台是不是歪的？",
        "失误失误，刚才有风。",
        "不算不算，我还没准备好！",
        "球杆太短，这不怪我。",
        "唉，一世英名毁于一杆。",
        "下一杆，定要扳回来！"
    };

    // 胜利文字，BilliardsScreen 在选定角色时以开头加所选角色的结语重写
    static final String winBase =
        "    台球室里杆来球往，笑骂声不绝于耳，几番恶战下来，三位枭雄都累得满头大汗。最终，";
    static String winText = winBase;

    /**
     * Returns sin of an angle in degrees << 10, any value, times 1024. Between whole degrees the
     * table is interpolated.
     */
    static int sin(int angle) {
        angle = normalizeAngle(angle);
        int from = sinDegree(angle >> 10);
        int to = sinDegree((angle >> 10) + 1);
        return from + (to - from) * (angle & 1023) / 1024;
    }

    static int cos(int angle) {
        return sin(normalizeAngle(angle) + 92160);
    }

    private static int sinDegree(int degree) {
        degree %= 360;
        if (degree <= 90) {
            return SINE[degree];
        } else if (degree <= 180) {
            return SINE[180 - degree];
        } else if (degree <= 270) {
            return -SINE[degree - 180];
        }
        return -SINE[360 - degree];
    }

    /**
     * Brings an angle in degrees << 10 into 0..368639.
     */
    static int normalizeAngle(int angle) {
        angle %= 368640;
        if (angle < 0) {
            angle += 368640;
        }
        return angle;
    }

    /**
     * The angle, in degrees << 10 within 0..368639, whose cos follows x and whose sin follows y.
     * The first quadrant is found by halving on the table until y * cos meets x * sin.
     */
    static int atan2(int x, int y) {
        long absX = Math.abs((long) x);
        long absY = Math.abs((long) y);
        int low = 0;
        int high = 92160;
        while (low < high) {
            int mid = (low + high) >> 1;
            if (absX * sin(mid) < absY * cos(mid)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        if (x < 0) {
            return y < 0 ? 184320 + low : 184320 - low;
        }
        return y < 0 ? normalizeAngle(368640 - low) : low;
    }

    static long square(long value) {
        return value * value >> 10;
    }

    /**
     * The fixed-point square root: sqrt(square(v)) gives v back.
     */
    static int sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long rest = value << 10;
        long root = 0;
        long bit = 1L << 62;
        while (bit > rest) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (rest >= root + bit) {
                rest -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    static long multiply(long a, long b) {
        return a * b >> 10;
    }

    static int divide(int a, int b) {
        return (int) (((long) a << 10) / b);
    }

    static long distance(long x1, long y1, long x2, long y2) {
        return sqrt(square(x2 - x1) + square(y2 - y1));
    }

    static long dot(long[] a, long[] b) {
        return a[0] * b[0] + a[1] * b[1] >> 10;
    }

    /**
     * dest = a + b for op 1, a - b for op 2.
     */
    static void vecOp(long[] dest, long[] a, int op, long[] b) {
        for (int i = 0; i < 2; i++) {
            dest[i] = op == 1 ? a[i] + b[i] : a[i] - b[i];
        }
    }

    /**
     * dest = v * s for op 3, v / s for op 4.
     */
    static void vecScalarOp(long[] dest, long[] v, int op, long s) {
        for (int i = 0; i < 2; i++) {
            dest[i] = op == 3 ? v[i] * s >> 10 : (v[i] << 10) / s;
        }
    }

    static void sort(long[] values) {
        for (int i = 1; i < values.length; i++) {
            long value = values[i];
            int j = i - 1;
            while (j >= 0 && values[j] > value) {
                values[j + 1] = values[j];
                j--;
            }
            values[j + 1] = value;
        }
    }

    /**
     * The ball-hit sound: load opens name + ".wav" into a Player, play starts it from the
     * beginning only while soundOn is set, and dispose closes it. Without an audio line there is
     * no player, and play does nothing.
     */
    static class ResourceLoader {
        private String name;
        Player player;

        public void load(String resourceName) {
            name = resourceName;
            dispose();
            try {
                InputStream in = GameData.class.getResourceAsStream(name + ".wav");
                player = Manager.createPlayer(in, "audio/x-wav");
                player.prefetch();
            } catch (Exception ex) {
                // IOException, MediaException, or no audio line on this machine
                player = null;
            }
        }

        public void play(boolean loop) {
            if (!soundOn) {
                return;
            }
            // A player may close itself once it stops, so each play opens the sound afresh.
            load(name);
            if (player == null) {
                return;
            }
            try {
                if (loop) {
                    player.setLoopCount(-1);
                }
                player.start();
            } catch (MediaException ex) {
            }
        }

        public void dispose() {
            if (player != null) {
                player.close();
                player = null;
            }
        }
    }
}

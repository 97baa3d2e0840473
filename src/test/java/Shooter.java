import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * A player at the table who tries each full-power shot on a copy of it before taking it. The copy
 * is attached to a canvas that is never shown, so what its shots do stays there.
 */
class Shooter {
    final HitBallScreen table;
    final HitBallScreen copy = new HitBallScreen();

    Shooter() {
        table = Phone.canvas.hitBallScreen;
        copy.attach(new GameCanvas(Phone.app));
        // The copy shares the record store with the table and must not close it.
        copy.scoreTable = null;
    }

    /**
     * How far a ball on the copy lies from its nearest pocket.
     */
    static long toPocket(HitBallScreen after, int ball) {
        long[] position = ((long[][]) Phone.read(after, "ballPos"))[ball];
        long nearest = Long.MAX_VALUE;
        for (int[] pocket : GameData.pockets) {
            nearest = Math.min(nearest, Math.abs(pocket[0] - 90624 - position[0]) + Math.abs(pocket[1] - 106496 - position[1]));
        }
        return nearest;
    }

    static int intField(Object owner, String name) {
        return ((Number) Phone.read(owner, name)).intValue();
    }

    /**
     * Finds the shot, as {aim angle, hit point steps up, hit point steps right}, that best meets
     * the goal: each angle with the hit point from its centre up to six steps above, then, if none
     * meets it, with side spin.
     */
    int[] plan(Goal goal) {
        int[] best = null;
        long bestScore = Long.MAX_VALUE;
        synchronized (Phone.canvas) {
            if (!ready()) {
                return null;
            }
            byte player = HitBallScreen.playerIndex;
            boolean practice = BilliardsScreen.practiceMode;
            boolean versus = BilliardsScreen.versusMode;
            BilliardsScreen menu = Phone.canvas.menu;
            copy.canvas.menu.selectedPlayer = menu.selectedPlayer;
            copy.canvas.menu.cpuPlayer = menu.cpuPlayer;
            copy.canvas.menu.thirdPlayer = menu.thirdPlayer;
            int start = intField(table, "aimAngle");
            int[][] hitPoints = {{0, 0}, {1, 0}, {2, 0}, {3, 0}, {4, 0}, {5, 0}, {6, 0}, {0, -2}, {0, 2}, {0, -4}, {0, 4}};
            for (int point = 0; point < hitPoints.length && bestScore > 0; point++) {
                for (int turn = 0; turn < 360 && bestScore > 0; turn++) {
                    int angle = (start + (turn % 2 == 0 ? turn / 2 : 360 - (turn + 1) / 2)) % 360;
                    // what one try changes of the game's statics, the next try must not see
                    HitBallScreen.playerIndex = player;
                    BilliardsScreen.practiceMode = practice;
                    BilliardsScreen.versusMode = versus;
                    long score = goal.score(tryShot(angle, hitPoints[point][0], hitPoints[point][1]));
                    if (score < bestScore) {
                        bestScore = score;
                        best = new int[] {angle, hitPoints[point][0], hitPoints[point][1]};
                    }
                }
            }
            HitBallScreen.gameState = 0;
            HitBallScreen.playerIndex = player;
            BilliardsScreen.practiceMode = practice;
            BilliardsScreen.versusMode = versus;
        }
        return best;
    }

    /**
     * Whether the player may aim now: the table is showing, at rest, and it is the player's turn.
     */
    boolean ready() {
        return Phone.canvas.scene == table && table.playerTurn && HitBallScreen.gameState == 0
                && !(Boolean) Phone.read(table, "shotDone") && (Byte) Phone.read(table, "screenState") == 0
                && !(Boolean) Phone.read(table, "pauseMenu");
    }

    /**
     * Takes the shot on the copy and returns the copy once every ball has stopped.
     */
    HitBallScreen tryShot(int angle, int up, int right) {
        copyTable();
        copy.loader = new GameData.ResourceLoader();
        HitBallScreen.gameState = 2;
        Phone.write(copy, "aimAngle", angle);
        Phone.write(copy, "cueY", intField(copy, "cueBaseY") - up);
        Phone.write(copy, "cueX", intField(copy, "cueBaseX") + right);
        Phone.write(copy, "powerLevel", 100);
        copy.onKeyReleased(Phone.SELECT);
        for (int frame = 0; frame < 5000 && (Boolean) Phone.read(copy, "shotDone"); frame++) {
            copy.updatePhysics();
            copy.applySpin();
            copy.moveBalls();
            // drawBalls lays the rack again until the first contact
            if ((Boolean) Phone.read(copy, "firstFrame")) {
                copy.rackBalls();
            }
        }
        return copy;
    }

    /**
     * Takes the planned shot at the real table with the phone's keys: up and down turn the stick
     * a degree, select picks the hit point, the arrows move it, and select held fills the power
     * bar until it fires at full power.
     */
    void shoot(int[] shot) {
        if (shot == null) {
            return;
        }
        int turn = (shot[0] - intField(table, "aimAngle") + 360) % 360;
        for (int i = 0; i < (turn <= 180 ? turn : 360 - turn); i++) {
            Phone.press(turn <= 180 ? Phone.DOWN : Phone.UP);
        }
        Phone.press(Phone.SELECT);
        for (int i = 0; i < shot[1]; i++) {
            Phone.press(Phone.UP);
        }
        for (int i = 0; i < Math.abs(shot[2]); i++) {
            Phone.press(shot[2] > 0 ? Phone.RIGHT : Phone.LEFT);
        }
        Phone.down(Phone.SELECT);
        Phone.waitFor("the shot", () -> (Boolean) Phone.read(table, "shotDone"), 5000);
        Phone.up(Phone.SELECT);
    }

    /**
     * Copies the table's numbers and arrays into the copy; sprites, sound and scores stay.
     */
    private void copyTable() {
        try {
            for (Field field : HitBallScreen.class.getDeclaredFields()) {
                Class<?> type = field.getType();
                boolean numbers = type.isPrimitive() || type.isArray() && !Object.class.isAssignableFrom(baseType(type));
                if (Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers()) || !numbers) {
                    continue;
                }
                field.setAccessible(true);
                field.set(copy, deepCopy(field.get(table)));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Class<?> baseType(Class<?> type) {
        return type.isArray() ? baseType(type.getComponentType()) : type;
    }

    private static Object deepCopy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object result = Array.newInstance(value.getClass().getComponentType(), length);
        for (int i = 0; i < length; i++) {
            Array.set(result, i, deepCopy(Array.get(value, i)));
        }
        return result;
    }

    /**
     * Scores a shot's outcome on the copy: 0 meets the goal, less is better.
     */
    interface Goal {
        long score(HitBallScreen after);
    }
}

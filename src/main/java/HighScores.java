/*
 * Keeps a ten-entry high-score table and stores it in record 1 of a record store, as ten pairs of
 * an int score and a UTF name. The constructor opens or creates the store and reads the record,
 * writing the defaults as a new record when none exists yet. insertScore and setName change only
 * the in-memory table. close writes the table back and then closes the store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

class HighScores {

    /**
     * insertScore keeps these in descending order, and names[i] always belongs to scores[i].
     */
    int[] scores = {0,0,0,0,0,0,0,0,0,0};
    String[] names={"BOLTAN","AMDDED","MCROEW","SLKRET","MGKTE","IECE","TYDERE","MCROR","EEFSE","LKOJOK"};
    private RecordStore store = null;

    public HighScores() {
        try {
            store = RecordStore.openRecordStore("syh.set", true);
        } catch (RecordStoreException ex2) {
             System.out.println(ex2);
             ex2.printStackTrace();
             // Without a store the table keeps its defaults, and nothing is read or written.
             return;
        }

        try {
            // Record 1 is the one writeNewRecord adds to a new, empty store, since record IDs
            // start at 1.
            ByteArrayInputStream bais = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            try {
                // If the record ends early, the entries read so far are kept and the rest stay at
                // their defaults.
                for (int i = 0; i < 10; i++) {
                    scores[i] = dis.readInt();
                    names[i] = dis.readUTF();
                }
            } catch (EOFException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            } catch (IOException ex) {
                System.out.println(ex);
                ex.printStackTrace();
            }
        } catch (RecordStoreNotOpenException ex1) {

        } catch (InvalidRecordIDException ex2) {
            // First time it will throw this
            this.writeNewRecord();
        } catch (RecordStoreException ex2) {

        }
    }

    public void close(){
        if (store == null) {
            return;
        }
        this.writeRecord();
        try{
            store.closeRecordStore();
        }catch(RecordStoreException ex2){

        }
    }

    /**
     * store is used without a null check, so this relies on the constructor having opened it.
     */
    public void writeNewRecord(){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 10; i++) {
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
            }
        } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }

        byte b[] = baos.toByteArray();
        try {
            store.addRecord( b, 0, b.length);
        } catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }

    }


    public void writeRecord(){
        if (store == null) {
            return;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        try {
            for (int i = 0; i < 10; i++) {
                dos.writeInt(scores[i]);
                dos.writeUTF(names[i]);
            }
        } catch (IOException ex) {
            System.out.println(ex);
            ex.printStackTrace();
        }

        byte b[] = baos.toByteArray();
        try {
            // Record 1 is replaced in place, keeping the ID that the constructor reads.
            store.setRecord( 1, b, 0, b.length);
        } catch (RecordStoreException ex2) {
            System.out.println(ex2);
            ex2.printStackTrace();
        }

    }
    /**
     * The score goes above the first entry it equals or beats, and entries i to 8 shift down one,
     * so the last entry drops off. Scores {90, 80, ...} with s 85 give index 1 and move 80 to
     * index 2. The name at that index stays the old one until setName; -1 means the score is below
     * all ten.
     */
    public int insertScore(int s){
        for(int i=0; i<10; i++){
            if(s >= scores[i]){
                for(int j=8; j>= i; j--){
                    scores[j+1] = scores[j];
                    names[j+1] = names[j];
                }
                scores[i] = s;
                return i;
            }
        }
        return -1;
    }

    public void setName(int i, String n){
        names[i] = n;
    }

    public String getName(int i){
        return names[i];
    }

    public String getScoreText(int i){
        return ""+scores[i];
    }

}

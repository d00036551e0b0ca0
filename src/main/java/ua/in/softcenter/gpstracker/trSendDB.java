/*
 * Uploads the unsent rows of the local trac and stat tables to a remote database over JDBC, and
 * reports progress through a Handler. Rows already marked 'T' are deleted first, and the 'F' rows
 * are then read. With nothing to send the thread finishes at once; otherwise it connects through
 * ConnectThread, waiting about 10 s at most. Each row is inserted remotely and marked 'T' right
 * after its insert, so a failure partway leaves the rest as 'F' for the next run. The final
 * message carries error 0 for success, 1 for a failed upload, or 2 for no connection or a local
 * failure.
 */
package ua.in.softcenter.gpstracker;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.sql.Connection;
import java.sql.PreparedStatement;

class trSendDB extends Thread {
    /**
     * Used by ConnectThread to open the remote connection.
     */
    ConnectionClass connectionClass = new ConnectionClass();
    protected Handler mHandler;
    trSendDB(Handler hnd) {
        mHandler = hnd;
    }

    /**
     * Sends a message with what 1 and flag 1 for both progress and the final status; only the
     * start message uses flag 0.
     */
    void SetStatus(int total, String msg, int st, int er) {
        Message m = mHandler.obtainMessage();
        m.what = 1;
        Bundle b = new Bundle();
        b.putInt("flag", 1);
        b.putInt("Total", total);
        b.putString("Comment", msg);
        b.putInt("sync", st);
        b.putInt("error", er);
        m.setData(b);
        mHandler.sendMessage(m);
    }

    public void run() {
        int error = 0;
        try {
            SQLiteDatabase db = MainActivity.dbHelper.getWritableDatabase();
            // Rows marked sent in the last run are removed only now, at the start of the next run.
            db.execSQL("delete from trac where sync = 'T'");
            db.execSQL("delete from stat where sync = 'T'");
            Cursor cur = db.rawQuery("select * from trac where sync = 'F' order by dttm", null);
            Cursor cur2 = db.rawQuery("select * from stat where sync = 'F'", null);


            // Nothing unsent: the run ends with error 0 and opens no connection.
            if (cur.getCount() < 1 && cur2.getCount() < 1) { // Если нет строк буфера - выходим.
                cur.close();
                cur2.close();
                SetStatus(0, "Завершение", 0, 0);
                return;
            }
            // Пытаемся установить соединение.
            ConnectThread connectThread = new ConnectThread();
            Connection con = connectThread.getConnection();
            if (con == null) { // Если нет соединения с БД стоп)
                // No connection: error 2, and all rows stay 'F'.
                SetStatus(0, "Завершение", 0, 2);
                cur.close();
                cur2.close();
                return;
            }
            // Начинаем цикл отправки
            int i = 0;
            String sql = "";
            PreparedStatement stmt=null;
            PreparedStatement stmt2=null;
            try {
                try{
                    // The start message carries the real row count with flag 0.
                    int total = cur.getCount() + cur2.getCount();

                    Message m = mHandler.obtainMessage();
                    m.what = 1;
                    Bundle b = new Bundle();
                    b.putInt("flag", 0);
                    b.putInt("Total", total);
                    b.putString("Comment", "");
                    b.putInt("sync", 1);
                    b.putInt("error", 0);
                    m.setData(b);
                    mHandler.sendMessage(m);
                    sql="insert into kvttrac (kodobj, ntrc, dttm, coord_x, coord_y, speed, sat) values (?,?,?,?,?,?,?)";
                    stmt=con.prepareStatement(sql);
                    while (cur.moveToNext()) { // Цикл по строкам трэка
                        // Progress is the zero-based cursor position, and the comment is the row's
                        // _id.
                        SetStatus(cur.getPosition(), cur.getString(cur.getColumnIndex("_id")), 1, 0);
                        // Ends as the number of track rows sent, which offsets the status
                        // progress.
                        i = cur.getPosition() + 1;
                        // Every row is sent under the object code currently set in MainActivity.
                        stmt.setInt(1,MainActivity.kodObj);
                        stmt.setInt(2, cur.getInt(cur.getColumnIndex("ntrc")));
                        stmt.setString(3, cur.getString(cur.getColumnIndex("dttm")));
                        stmt.setDouble(4, cur.getDouble(cur.getColumnIndex("coord_x")));
                        stmt.setDouble(5,cur.getDouble(cur.getColumnIndex("coord_y")));
                        stmt.setDouble(6,cur.getDouble(cur.getColumnIndex("speed")));
                        stmt.setInt(7,cur.getInt(cur.getColumnIndex("sat")));
                        stmt.execute();
                        // The row is marked right after its insert, so a later failure does not
                        // send it again.
                        db.execSQL("update trac set sync = 'T' where _id = " + cur.getInt(cur.getColumnIndex("_id")));
                    }
                    sql="insert into kvtTracStatus (kodobj, ntrc, dttm, oper, stat) values (?,?,?,?,?)";
                    stmt2=con.prepareStatement(sql);
                    while (cur2.moveToNext()) { // Цикл по строкам буфера статуса GPS
                        // Offset by the track rows, so with 5 track rows (i = 5) status progress
                        // starts at 5.
                        SetStatus(cur2.getPosition() + i, cur2.getString(cur2.getColumnIndex("_id")), 1, 0);
                        stmt2.setInt(1,MainActivity.kodObj);
                        stmt2.setInt(2,cur2.getInt(cur2.getColumnIndex("ntrc")));
                        stmt2.setString(3,cur2.getString(cur2.getColumnIndex("dttm")));
                        stmt2.setInt(4, cur2.getInt(cur2.getColumnIndex("oper")));
                        stmt2.setInt(5, cur2.getInt(cur2.getColumnIndex("stat")));
                        stmt2.execute();
                        db.execSQL("update stat set sync = 'T' where _id = " + cur2.getInt(cur2.getColumnIndex("_id")));
                    }
                } finally {
                    // Statements and connection are closed whether the loops finish or throw.
                    if (stmt != null) stmt.close();
                    if (stmt2 != null) stmt2.close();
                    con.close();
                }
            } catch (Exception e1) {
                if (stmt != null) stmt.close();
                // Failure during upload; rows not yet marked stay 'F'.
                error = 1;
                e1.printStackTrace();
            }
            // Закрываем курсоры и соединение
            cur.close();
            cur2.close();
            con.close();
        } catch (Exception e) {
            // Failure on the local database or before the upload started.
            error = 2;
            e.printStackTrace();
        }
        // Final status for the runs that get this far; the early returns send their own.
        SetStatus(0, "Завершение", 0, error);
    }

    public class ConnectThread extends Thread {
        /**
         * volatile so that the waiting thread sees the values the connect thread sets.
         */
        private volatile Connection conn = null;
        /**
         * Stays true until run finishes, whether it succeeds or fails.
         */
        private volatile boolean sleep = true;

        @Override
        public void run() {
            try {
                conn = connectionClass.CONN(MainActivity.srvAdres, MainActivity.srvDB, MainActivity.srvUser, MainActivity.srvPsw);
                sleep = false;
            } catch (Exception e) {
                // conn stays null, and the caller stops waiting at once.
                sleep = false;
                e.printStackTrace();
            }
        }

        /**
         * Starts a new ConnectThread and checks it once a second, up to 10 times. Returns null if
         * the connect failed or did not finish by then; an interrupt ends the wait early.
         */
        public Connection getConnection() {
            ConnectThread d = new ConnectThread();
            d.start();
            int i = 1;
            while (i <= 10) {
                try {
                    // Once the connect finishes, the loop counts on without sleeping. A connect
                    // taking 2.5 s costs three sleeps, and the remaining passes end at once; one
                    // still running after 10 sleeps yields null.
                    if (d.sleep) {
                        Thread.sleep(1000);
                    }
                    i++;
                } catch (InterruptedException e) {

                    break;
                }
            }
            return d.conn;
        }
    }
}

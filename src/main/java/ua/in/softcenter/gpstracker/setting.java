/*
 * Settings screen that fills its fields from MainActivity's static connection settings, object
 * code, admin password and the stored autostart flag. Save copies the edits back to those statics
 * and stores each one through MainActivity.setValpar, with autostart kept as "1" or "0". Exit
 * closes the screen without saving.
 */
package ua.in.softcenter.gpstracker;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Switch;

public class setting extends Activity {
    EditText edSrvAdres=null;
    EditText edSrvDB=null;
    EditText edSrvUser=null;
    EditText edSrvPsw=null;
    EditText edTaKod=null;
    EditText edID=null;
    EditText edPswAdmin=null;
    /**
     * Mirrors the stored "autostart" value.
     */
    Switch switch1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        edSrvAdres=(EditText) findViewById(R.id.edSrv);
        edSrvDB=(EditText) findViewById(R.id.edDB);
        edSrvUser=(EditText) findViewById(R.id.edUser);
        edSrvPsw=(EditText) findViewById(R.id.edPasw);
        edID=(EditText) findViewById(R.id.edID);
        edPswAdmin=(EditText) findViewById(R.id.edAdm);
        switch1=(Switch) findViewById(R.id.switch1);
        edSrvAdres.setText(MainActivity.srvAdres);
        edSrvDB.setText(MainActivity.srvDB);
        edSrvUser.setText(MainActivity.srvUser);
        edSrvPsw.setText(MainActivity.srvPsw);
        edID.setText(String.valueOf(MainActivity.kodObj));
        edPswAdmin.setText(MainActivity.pswAdmin);
        // Only the exact value "1" checks the switch; any other stored value leaves it off.
        if (MainActivity.getValpar("autostart",this).equals("1")) {
            switch1.setChecked(true);
        } else{
            switch1.setChecked(false);
        }
        // Keeps the soft keyboard from opening until a field is tapped.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        findViewById(R.id.btnExit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {saveSet();}
        });
    }


    /**
     * Returns true without adding items, so this screen adds no menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
    private void saveSet()
    {
        // The statics are updated first, so the rest of the app sees the new values before they
        // are stored.
        MainActivity.srvAdres=edSrvAdres.getText().toString();
        MainActivity.srvDB=edSrvDB.getText().toString();
        MainActivity.srvUser=edSrvUser.getText().toString();
        MainActivity.srvPsw=edSrvPsw.getText().toString();
        MainActivity.pswAdmin=edPswAdmin.getText().toString();
        // An empty field is turned into "0"; text that is not a whole number in int range keeps
        // the current code.
        if(edID.getText().toString().equals(""))edID.setText("0");
        try {
            // For example, "12a" throws, so kodObj keeps its old value and the field shows it
            // again.
            MainActivity.kodObj=Integer.valueOf(edID.getText().toString());
        } catch (NumberFormatException e) {
            edID.setText(String.valueOf(MainActivity.kodObj));
        }
        MainActivity.setValpar("srv", MainActivity.srvAdres,this);
        MainActivity.setValpar("db", MainActivity.srvDB,this);
        MainActivity.setValpar("login",MainActivity.srvUser,this);
        MainActivity.setValpar("pass",MainActivity.srvPsw,this);
        // Stores the parsed int, so the saved text is always a valid number.
        MainActivity.setValpar("kodObj",String.valueOf(MainActivity.kodObj),this);
        MainActivity.setValpar("passAdmin",MainActivity.pswAdmin,this);
        if(switch1.isChecked()){
            MainActivity.setValpar("autostart","1",this);
        } else {
            MainActivity.setValpar("autostart","0",this);
        }
    }
 }

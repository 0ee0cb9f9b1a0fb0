/*
 * Signs the user in through native engine calls before the main screen opens. On first run it
 * builds credentials from an account name on the device and a random password; later runs read
 * them back from private shared preferences. Login is tried first, and the user is registered only
 * if it fails, after which the credentials are saved.
 */
package org.solsafen.argusfree;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.math.BigInteger;
import java.security.SecureRandom;

public class LoginActivity extends Activity{
	
	private Button loginButton;
	private Button exitButton;
	private EditText userEditText;
	private EditText passwordEditText;
	private SharedPreferences sharedPrefs;
	private SharedPreferences.Editor editor;
	private static final String PreferencesFile = "ArgusPreferencesFile";
	private static final String TAG = "ARGUS_LOGIN";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		sharedPrefs = getSharedPreferences(PreferencesFile, MODE_PRIVATE);
		boolean hasCredentials = sharedPrefs.getBoolean("hasCredentials",false);
		String user;
		String pass;
		if (!hasCredentials) {
			AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE); 
			Account[] list = manager.getAccounts();
			String gmailAccount = "";
			for(int i=0; i < list.length; i++){
	   			// The loop does not stop on a match, so with several accounts of this type the
	   			// last one wins.
	   			if (list[i].type.equals("com.google")) gmailAccount = list[i].name;			
			}
			user = gmailAccount;
			// 130 random bits written in base 32 give at most 26 characters, since 32^26 equals
			// 2^130.
			pass = new BigInteger(130, new SecureRandom()).toString(32);
		}
		else
		 {
			user = sharedPrefs.getString("user", "");
			pass = sharedPrefs.getString("password", "");
		}
		
		if(!user.isEmpty() && !pass.isEmpty())
		{
			Log.d(TAG, "tryLogin - LoginActivity");
			boolean succeeded = login(user, pass);
			if(succeeded)
			{
				// logged in
				setLogDir(FileManager._extDir);
				launchMainActivity();
			}
			else {
				succeeded = newUser(user, pass);
				if(succeeded)
				{
					// Credentials are stored only after registration succeeds, so a failed
					// registration leaves hasCredentials false and the next run creates a new
					// random password.
					sharedPrefs.edit().putBoolean("hasCredentials", true).putString("user", user).putString("password", pass).commit();
					setLogDir(FileManager._extDir);
					launchMainActivity();
				}
				else {
					Toast toast = Toast.makeText(this, "Error registering user!!", Toast.LENGTH_LONG);
					toast.show();
					finish();
				}
			}
		}else{
			Toast toast = Toast.makeText(this, "You need a google account to run Argus!", Toast.LENGTH_LONG);
			toast.show();
			finish();
		}
	}
	
	private void launchMainActivity()
	{
		Log.d(TAG, "Launching main activity - LoginActivity");
		Intent intent = new Intent(this, MainActivity.class);
		startActivity(intent);
		this.finish();
	}
	
	static {
        // Runs once when the class is loaded, so the libraries are in place before onCreate calls
        // any native method; a library that cannot be loaded makes class loading fail.
        System.loadLibrary("openal");
        System.loadLibrary("nmea");
        System.loadLibrary("xml2");
        System.loadLibrary("argusEngine");
    }
	
	private native static boolean login(String user, String password);
	private native static boolean newUser(String user, String password);
	private native static void setLogDir(String dir);

}

/*
 * Builds a Google Fit client that asks for the activity-write scope and attaches this activity's
 * connection listeners. onStart calls b() on the client, and onStop calls c() when d() returns
 * true. A failed connection whose a() returns true, with no resolution already pending, starts the
 * resolution's intent sender under request code 1. onActivityResult then clears the pending flag
 * and either calls b() again or cancels. The pending flag is saved in the instance state, so a
 * recreated activity does not launch a second resolution screen.
 */
package com.talvenor.timebalance.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

/**
 * Asks for Google Fit activity-write access and reports back to the caller. It sets RESULT_OK and
 * finishes once the client connects, and RESULT_CANCELED when the user turns down the resolution
 * screen or it cannot be started.
 */
public class FitAuthActivity extends Activity {
	/**
	 * True while a resolution screen started under request code 1 is awaited. It blocks
	 * onConnectionFailed from starting another one and is restored from "auth_state_pending" after
	 * recreation.
	 */
	boolean authPending = false;
	private GoogleApiClient apiClient = null;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	   // Request code 1 is the one passed to startIntentSenderForResult in onConnectionFailed.
	   if (requestCode == 1) {
	      authPending = false;
	      if (resultCode == RESULT_OK) {
	         // b() is called again only when both e() and d() return false.
	         if (!apiClient.e()
	            && !apiClient.d()) {
	            apiClient.b();
	         }
	      } else {
	         // Any result other than RESULT_OK, including the user backing out, ends the activity
	         // with RESULT_CANCELED.
	         Toast.makeText(this, "Connection failed.", Toast.LENGTH_LONG).show();
	         setResult(RESULT_CANCELED);
	         finish();
	      }
	   }
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {
	   super.onCreate(savedInstanceState);
	   if (savedInstanceState != null) {
	      authPending = savedInstanceState.getBoolean("auth_state_pending");
	   }
	   
	   // The listeners below run on this activity and use apiClient, so the client must be built
	   // here before onStart calls b() on it.
	   apiClient = new GoogleApiClient.Builder(this)
	      .addApi(com.google.android.gms.fitness.Fitness.h)
	      .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
	      .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
	            @Override
	            public final void onConnectionSuspended(int cause) {
	               // The two codes are matched to the network-lost and service-disconnected
	               // messages; any other cause only shows the toast. The activity stays open after
	               // a suspension.
	               if (cause == 2) {
	                  Log.w("Time Balance", "Connection lost.  Cause: Network Lost.");
	               } else if (cause == 1) {
	                  Log.w("Time Balance", "Connection lost.  Reason: Service Disconnected");
	               }
	               Toast.makeText(FitAuthActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
	            }

	            @Override
	            public final void onConnected(Bundle connectionHint) {
	               Toast.makeText(FitAuthActivity.this, "Authentication successful.", Toast.LENGTH_SHORT).show();
	               setResult(RESULT_OK);
	               finish();
	            }
	         }
	      )
	      .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
	            @Override
	            public final void onConnectionFailed(ConnectionResult result) {
	               Log.w("Time Balance", "Connection failed. Cause: " + result.toString());
	               // When a() is false, only the dialog from e.a(result.c, this) is shown and the
	               // activity stays open.
	               if (!result.a()) {
	                  com.google.android.gms.common.e.a(result.c, FitAuthActivity.this).show();
	               } else if (!authPending) {
	                  try {
	                     Log.w("Time Balance", "Attempting to resolve failed connection");
	                     // The flag is set before launching, so a failure reported while the
	                     // resolution screen is up skips this branch.
	                     authPending = true;
	                     // Start the resolution activity, answered in onActivityResult
	                     if (result.a()) {
	                        FitAuthActivity.this.startIntentSenderForResult(result.d.getIntentSender(), 1, null, 0, 0, 0);
	                     }
	                  } catch (IntentSender.SendIntentException e) {
	                     Log.e("Time Balance", "Exception while starting resolution activity", e);
	                     // Clearing the flag lets a later failure try again if the activity is
	                     // ever reused.
	                     authPending = false;
	                     setResult(RESULT_CANCELED);
	                     finish();
	                  }
	               }
	            }
	         }
	      )
	      .b();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	   super.onSaveInstanceState(outState);
	   outState.putBoolean("auth_state_pending", authPending);
	}


	@Override
	protected void onStart() {
	   super.onStart();
	   Toast.makeText(this, "Connecting to Google Fit.", Toast.LENGTH_SHORT).show();
	   // onStart runs on every return to the foreground, so the toast and b() repeat each time.
	   apiClient.b();
	}

	@Override
	protected void onStop() {
	   super.onStop();
	   if (apiClient.d()) {
	      apiClient.c();
	   }
	}
}

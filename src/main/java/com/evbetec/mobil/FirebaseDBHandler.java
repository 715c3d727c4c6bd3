/*
 * Reads a boolean status from Firebase Realtime Database and obtains a Firebase user id for the
 * calling activity, reporting both through callbacks. getStatus listens on the chatStatus1
 * reference and hands the parsed value to a DBChecker. initFirebaseAuth gives the current user's
 * uid to an AuthChecker, first signing in anonymously if no user is signed in. Both services are
 * taken from their getInstance calls in the constructor, so both must be available before either
 * method is used.
 */
package com.evbetec.mobil;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FirebaseDBHandler {
    private Activity activity;
    private Context context;
    private FirebaseDatabase firebaseDatabase;
    /**
     * Static and shared by all instances; getStatus reads the children under this path.
     */
    private static String statusColumn="chatStatus1";
    /**
     * Written from listener callbacks, and reset to false at the start of each getStatus call and
     * of each data change.
     */
    private Boolean isActive=false;
    private FirebaseAuth firebaseAuth;
    private FirebaseUser firebaseUser;

    public FirebaseDBHandler(Activity activity, Context context) {
        this.context=context;
        this.activity=activity;
        // If getInstance throws, the field stays null; getStatus then fails inside its try block
        // and reports through its catch.
        try {
            firebaseDatabase = FirebaseDatabase.getInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            firebaseAuth=FirebaseAuth.getInstance();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public interface DBChecker{
        void onResponse(Boolean cb);
    }

    public void getStatus(DBChecker dbChecker){
        isActive=false;
        try {
        DatabaseReference databaseReference=firebaseDatabase.getReference(statusColumn);
        // addValueEventListener stays attached, so the callback fires once for the current value
        // and again on every later change, and each getStatus call attaches one more listener.
        databaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(@Nullable DataSnapshot dataSnapshot) {
                isActive=false;
                if(dataSnapshot!=null && dataSnapshot.exists()){
                    try {
                        for(DataSnapshot ds:dataSnapshot.getChildren()){
                            // Only the last child in iteration order decides the result.
                            // parseBoolean gives true only for "true" in any letter case, so
                            // children "true" then "false" give false.
                            isActive= Boolean.parseBoolean(ds.getValue().toString());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                dbChecker.onResponse(isActive);
            }
            @Override
            public void onCancelled(@Nullable DatabaseError databaseError) {
                // With a null error, the callback is not called at all.
                if(databaseError!=null){
                    Log.d("Firebase:", "Failed to read value.", databaseError.toException());
                    dbChecker.onResponse(isActive);
                }
            }
        });
        }catch(Exception e){
            e.printStackTrace();
            dbChecker.onResponse(isActive);
        }
    }

    public interface AuthChecker{
        void onResponse(String uid);
    }

    /**
     * Calls back at once with the uid when a user is already signed in, and otherwise after
     * anonymous sign-in completes. The completion listener is tied to the activity, so it is
     * removed when the activity stops, and the callback may then never run.
     */
    public void initFirebaseAuth(AuthChecker authChecker) {
        firebaseUser=firebaseAuth.getCurrentUser();
        if(firebaseUser==null) {
                firebaseAuth.signInAnonymously().addOnCompleteListener(activity, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        try {
                            if (task.isSuccessful()) {
                                firebaseUser = firebaseAuth.getCurrentUser();
                                authChecker.onResponse(firebaseUser.getUid());
                            } else {
                                Log.w("Firebase:", "signInAnonymously:failure", task.getException());
                                // A null uid means sign-in failed or its result could not be read;
                                // callers must check for it.
                                authChecker.onResponse(null);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            authChecker.onResponse(null);
                        }
                    }
                });
        }else{
            authChecker.onResponse(firebaseUser.getUid());
        }
    }
}

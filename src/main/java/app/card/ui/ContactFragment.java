/*
 * Inflates the contact layout and makes the txtSkypeContent text view start a chat when tapped.
 * The click handler builds a view intent for a chat URI, sends it to one fixed external activity,
 * and shows a long toast if that launch fails.
 */
package app.card.ui;

import android.support.v4.app.Fragment;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.sccs.smartcard.R;

public class ContactFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_contact, container, false);
        TextView txtSkype = view.findViewById(R.id.txtSkypeContent);

        txtSkype.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            	openSkypeIM(getContext(),"demouser");
            }
            public  void openSkypeIM(Context context, String username){
            	// The URI is the skype: scheme, then the username, then ?chat, so a username x
            	// gives skype:x?chat.
            	Uri skypeUri = Uri.parse("skype:"+username+"?chat");
    	        Intent myIntent = new Intent(Intent.ACTION_VIEW,skypeUri);
    	        // An explicit component means only that package's activity can receive the intent,
    	        // so no other handler of the URI is offered. If that activity is absent,
    	        // startActivity throws.
    	        myIntent.setComponent(new ComponentName("com.skype.raider", "com.skype.raider.Main"));
    	        myIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	        // Any exception from the launch is caught and turned into the toast, so a missing
    	        // target does not crash the fragment.
    	        try{
    	        	context.startActivity(myIntent);
    	        }catch (Exception e) {
    				Toast.makeText(context, "Sorry but skype isn't installed on this device.",Toast.LENGTH_LONG).show();
    			}
            }
        });

        return view;
    }

}

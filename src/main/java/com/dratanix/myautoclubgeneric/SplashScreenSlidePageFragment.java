/*
 * Builds one page of the first-run wizard from the position stored in its arguments. Positions 0
 * to 3 each map to their own layout, and the dot row is updated so the dot for that page is
 * filled. On a page whose layout has a Get Started button, the button opens the core main activity
 * and closes the hosting activity.
 */
package com.dratanix.myautoclubgeneric;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

// Instances of this class are fragments representing a single
// object in our collection.
public class SplashScreenSlidePageFragment extends Fragment implements View.OnClickListener {
	
    /**
     * Read from the arguments in onCreateView, not kept from the constructor, so a page recreated
     * through the empty constructor still gets its position.
     */
    private int mPosition = 0;
    Button btnGetStarted = null;
    Context context = null;
    
    /**
     * The system recreates a restored page through this constructor; the position comes back
     * from the arguments.
     */
    public SplashScreenSlidePageFragment() {
    }

    /**
     * Puts the position in the arguments bundle, which the system keeps when it recreates the
     * fragment.
     */
    public SplashScreenSlidePageFragment(int position) {
    	Bundle args = new Bundle();
    	args.putInt("position", position);
    	setArguments(args);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	context = this.getActivity();
    	mPosition = getArguments().getInt("position");
    	ViewGroup rootView = null;
    	int layoutId = 0;
    	switch(mPosition) {
    	case 0:
			layoutId = R.layout.splash_fragment_screen_slide_page1;
    		break;
    	case 1:
			layoutId = R.layout.splash_fragment_screen_slide_page2;
    		break;
    	case 2:
			layoutId = R.layout.splash_fragment_screen_slide_page3;
    		break;
    	case 3:
			layoutId = R.layout.splash_fragment_screen_slide_page4;
    		break;
    	}
		rootView = (ViewGroup) inflater.inflate(layoutId, container, false);    	

    	btnGetStarted = (Button)rootView.findViewById(R.id.btnGetStarted);
    	// Only layouts that contain the button return it; on other pages findViewById gives null
    	// and no listener is set.
    	if (btnGetStarted != null) {
        	btnGetStarted.setOnClickListener(new View.OnClickListener() {
    			public void onClick(View view) {
    				Intent intent = new Intent(context, com.telnovia.g2.core.MainActivity.class);
    				context.startActivity(intent);
    				// Finishing the host removes the wizard from the back stack, so Back from the
    				// core activity does not return to it.
    				getActivity().finish();
    			}
    		});
    	}

    	// Add a listener to the dots
    	iv1 = (ImageView)rootView.findViewById(R.id.iv1);
    	// Each of the four dots is looked up in the inflated page layout and gets this fragment as
    	// its click listener.
    	iv1.setOnClickListener(this);
    	iv2 = (ImageView)rootView.findViewById(R.id.iv2);
    	iv2.setOnClickListener(this);
    	iv3 = (ImageView)rootView.findViewById(R.id.iv3);
    	iv3.setOnClickListener(this);
    	iv4 = (ImageView)rootView.findViewById(R.id.iv4);
    	iv4.setOnClickListener(this);

    	// Set the dots based on the position.
    	setSelectors(mPosition);
        return rootView;
    }

    ImageView iv1 = null;
    ImageView iv2 = null;
    ImageView iv3 = null;
    ImageView iv4 = null;

    /**
     * Resets all four dots to empty first, then fills only the one for the given position; for
     * position 2, iv3 ends up full. A position outside 0 to 3 leaves every dot empty.
     */
    private void setSelectors(int position) {
    	iv1.setImageResource(R.drawable.dot_empty);
    	iv2.setImageResource(R.drawable.dot_empty);
    	iv3.setImageResource(R.drawable.dot_empty);
    	iv4.setImageResource(R.drawable.dot_empty);
    	switch(position) {
    	case 0:
    		iv1.setImageResource(R.drawable.dot_full);
    		break;
    	case 1:
    		iv2.setImageResource(R.drawable.dot_full);
    		break;
    	case 2:
    		iv3.setImageResource(R.drawable.dot_full);
    		break;
    	case 3:
    		iv4.setImageResource(R.drawable.dot_full);
    		break;
    	}
    }
    
	@Override
	public void onClick(View v) {
		v.getId();
	}
}

/*
 * Lets the user drag list rows sideways by translating the touched row with the finger. Swiping
 * starts once horizontal movement passes the touch slop; the parent list is then told not to
 * intercept. A rightward drag past a third of the row width parks the row at that third. A
 * leftward drag past a third slides it out and fades it away. Releasing mid-swipe slides it back
 * to zero. The flags mItemPressed, mSwiping and swiped carry state across touch events, and
 * SetParams should be called first so the slop and list are available.
 */
package com.telnovia.g2.core;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class SwipeDetector implements View.OnTouchListener
{
    public static enum Action
    {
        LR,         // Left to Right
        RL,         // Right to Left
        TB,         // Top to bottom
        BT,         // Bottom to Top
        None
    }

    private static final String logTag = "SwipeDetector";
    private static final int MIN_DISTANCE = 100;
    private static final int MOVE_DURATION = 150;					//milliseconds
    private static final int SWIPE_DURATION = 250;					//milliseconds
    /**
     * Once set by either one-third threshold, later move events skip the translation block
     * entirely.
     */
    boolean swiped;

    private float downX, downY, upX, upY;
    /**
     * Stays -1 while no context is set, so any movement (dxAbs > -1) counts as past the slop.
     */
    private int mSwipeSlop = -1;
    private Action mSwipeDetected = Action.None;
    private Context context = null;
    private boolean mSwiping = false;
    private boolean mItemPressed = false;
    private ListView listOfMyClubMessagesLocal = null;
    private View touchedView = null;


    public boolean swipeDetected()
    {
        return mSwipeDetected != Action.None;
    }

    public Action getAction()
    {
        return mSwipeDetected;
    }
    
    /**
     * Supplies the context used for the slop and the list whose intercepting and enabled state
     * this listener controls.
     */
    public void SetParams(Context ctx, ListView listOfMyClubMessages)
    {
    	context = ctx;
    	listOfMyClubMessagesLocal = listOfMyClubMessages;
    }

    @Override
	public boolean onTouch(View v, MotionEvent event)
    {
    	touchedView = v;
    	
        if (context!=null && mSwipeSlop < 0)
        {
            mSwipeSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        }
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // A second down while a row is still pressed or animating is refused, so only one
                // row moves at a time.
                if (mItemPressed)
                {
                    // Multi-item swipes not handled
                    return false;
                }

                mItemPressed = true;
                
                downX = event.getX();
                downY = event.getY();

                
                mSwipeDetected = Action.None;
                // Returning true claims the gesture so this view keeps getting the move and up
                // events.
                return true;

            case MotionEvent.ACTION_MOVE:
            {
            	// Event coordinates are relative to the view, which moves with its translation, so
            	// adding the translation gives a position in the unmoved frame. Example:
            	// translation 40 and event x 60 give x 100; with downX 20, dx is 80.
            	float x = touchedView.getTranslationX() + event.getX();
            	final float dx = x - downX;
                final float dxAbs = Math.abs(dx);

                if (!mSwiping && dxAbs > mSwipeSlop)
                {
                	mSwiping = true;
                	if(listOfMyClubMessagesLocal != null)
                	{
                		listOfMyClubMessagesLocal.requestDisallowInterceptTouchEvent(true);
                	}
                		
                }
                
                if (mSwiping && !swiped)
                {
                	touchedView.setTranslationX(x-downX);
                    // Threshold is a third of the width: for a 300 px row, dx above 100 parks the
                    // row at 100.
                    if(dx > touchedView.getWidth()/3)
                    {
                    	// Resetting the origin to the current point makes further dx measure from
                    	// here.
                    	downX = x;
                    	
                        swiped = true;
                       
                        mSwiping = false;
                        // Clearing both flags at once lets the next down start a new gesture
                        // straight away.
                        mItemPressed = false;
                        
                        touchedView.animate().setDuration(300).translationX(touchedView.getWidth()/3);
                        return true;
                    }
                    
                    if(dx < -1 * (touchedView.getWidth()/3))
                    {
                    	 // Disabled so the row takes no clicks while it slides out.
                    	 touchedView.setEnabled(false);
                    	 touchedView.animate().setDuration(300).translationX(-touchedView.getWidth()/3).withEndAction(new Runnable()
                    	 {
              			  	@Override
              			  	public void run()
              			  	{
              			  		touchedView.animate()
              			  				   .setDuration(300).alpha(0)
              			  				   .translationX(-touchedView.getWidth()).withEndAction(
              			  				    new Runnable()
              			  					{
              			  				    	@Override
              			  				    	public void run()
              			  				    	{
              			  				    		// Flags are cleared only after the fade ends, so
              			  				    		// downs during the animation are refused by the
              			  				    		// mItemPressed check.
              			  				    		mSwiping = false;
              				                        mItemPressed = false;
              			  					}
              			  			});
              			  	}
                    	 });
                        
                        downX = x;
                    	
                        swiped = true;
                        return true;
                    }
                }
            }
            // Moves that cross no threshold fall through and return false.
            break;

            case MotionEvent.ACTION_UP:
            	
            	// This is reached on release.
            	if (!mSwiping)
            	{
            		// Release without a swipe is a plain tap: the row is released and the list
            		// re-enabled, and false lets the tap be handled elsewhere.
            		mItemPressed = false;
                    listOfMyClubMessagesLocal.setEnabled(true);
                    listOfMyClubMessagesLocal.getPositionForView(v);
                    
                    return false;
                }
                
                // Release mid-swipe slides the row back to its rest position; flags are reset only
                // when that animation ends.
                v.animate().setDuration(300).translationX(0).withEndAction(
                new Runnable() {
					
					@Override
					public void run()
					{
						mSwiping = false;
                        mItemPressed = false;
                        listOfMyClubMessagesLocal.setEnabled(true);
					}
				});
 
                break;

            default:
                break;
        }
        return false;
    }
    
    /**
     * Removes the row's item from the adapter found by the row's position; note the adapter is
     * taken from the list set in SetParams, not from the listView argument.
     */
    private void animateRemoval(final ListView listView, View viewToRemove)
    {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        final ArrayAdapter adapter = (ArrayAdapter) listOfMyClubMessagesLocal.getAdapter();
        
        for (int i = 0; i < listView.getChildCount(); ++i)
        {
            View child = listView.getChildAt(i);
            if (child != viewToRemove)
            {
            	int position = firstVisiblePosition + i;
            	long itemId = listView.getAdapter().getItemId(position);
            }
        }
        // Delete the item from the adapter
        int position = listView.getPositionForView(viewToRemove);
        adapter.remove(adapter.getItem(position));

        final ViewTreeObserver observer = listView.getViewTreeObserver();
        observer.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
        {
			
			@Override
			public boolean onPreDraw()
			{
				// Removing the listener first makes this run for one frame only.
				observer.removeOnPreDrawListener(this);
                
                int firstVisiblePosition = listView.getFirstVisiblePosition();
                for (int i = 0; i < listView.getChildCount(); ++i)
                {
                    final View child = listView.getChildAt(i);
                    int position = firstVisiblePosition + i;
                    long itemId = adapter.getItemId(position);
                    int top = child.getTop();
                }
				
				return true;
			}
		});
    }

}

/*
 * Shows a live search over purchasable video clips. Every edit of the text box, and every press of
 * the keyboard's search key, runs the same search. The search lowercases the query, splits it on
 * spaces, asks the shared VideoManager for matches and replaces the adapter's contents with them.
 * The adapter starts empty and is only filled by search, which does nothing while the manager is
 * not ready. onStart relies on onCreateView having already set mEditText.
 */
package com.lorberel.babyguide.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.actionbarsherlock.app.SherlockFragment;
import com.epc.babyguide.R;
import com.lorberel.babyguide.EPCApplication;
import com.lorberel.babyguide.managers.VideoManager;
import com.lorberel.babyguide.models.buyclips.BuyVideoClip;
import com.lorberel.babyguide.models.buyclips.BuyVideoClipAdapter;

import java.util.ArrayList;
import java.util.Locale;

public class SearchFragment extends SherlockFragment 
{
	private EditText mEditText = null;
	private ListView mListView = null;
	private BuyVideoClipAdapter mAdapter = null;
	private LayoutInflater mInflater = null;
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        View rootView = inflater.inflate(R.layout.fragment_section_search, container, false);
        {
	        mInflater = inflater;
	        
	        mListView = (ListView)rootView.findViewById(R.id.list_search);
	        // The list starts empty; only search fills it.
	        mAdapter = new BuyVideoClipAdapter(
	        		inflater.getContext(), R.layout.listitem_buy_clip, new ArrayList<BuyVideoClip>(), getActivity());
	        
	        mListView.setAdapter(mAdapter);
	        mEditText = (EditText) rootView.findViewById(R.id.edit_text);
	    	// A single-line field with IME_ACTION_SEARCH makes the keyboard offer a search key,
	    	// which the editor-action listener below handles.
	    	mEditText.setSingleLine();
	    	mEditText.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
	    	
	        mEditText.addTextChangedListener(new TextWatcher()
			{
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable s) 
				{
					// Fires after every edit, so each keystroke, deletion or paste re-runs the
					// search with the full current text.
					search(s.toString());
				}
			});
	    	
			mEditText.setOnEditorActionListener(new OnEditorActionListener()
			{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
				{
					boolean handled = false;
			        if (actionId == EditorInfo.IME_ACTION_SEARCH)
			        {
			        	// Searches the whole text again, then hides the keyboard. The query was
			        	// already run by the text watcher, so this mainly dismisses input.
			        	search(v.getText().toString());
			        	
			        	InputMethodManager inputManager =
			        		    (InputMethodManager) EPCApplication.getContext().
			        		        getSystemService(Context.INPUT_METHOD_SERVICE);

			        	inputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 
			        			InputMethodManager.HIDE_NOT_ALWAYS);
			            // Returning true consumes the search action. Other action ids return false
			            // and get the default handling.
			            handled = true;
			        }
			        return handled;
				}
			});
        }
        
        return rootView;
    }
	
	@Override
	public void onStart()
	{
		super.onStart();
		InputMethodManager imm = (InputMethodManager)EPCApplication.getInstance().
									getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_IMPLICIT is only a request, so the keyboard may stay hidden, for example when a
		// hardware keyboard is present.
		imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
	}

	protected void search(String string) 
	{
		// While the manager is not ready, the adapter keeps whatever it last showed.
		if (VideoManager.getInstance().isReady())
		{
			// Locale.ENGLISH makes lowercasing independent of the device locale. Splitting on a
			// single space keeps empty terms: "baby  bath" gives ["baby", "", "bath"], and an
			// empty box gives [""].
			String[] terms = string.toLowerCase(Locale.ENGLISH).split(" ");
			ArrayList<BuyVideoClip> clips = VideoManager.getInstance().search(terms);
			
			// Clearing first makes each result set replace the previous one instead of appending
			// to it.
			mAdapter.clear();
			for (BuyVideoClip clip : clips)
			{
				mAdapter.add(clip);
			}
		}
	}
}

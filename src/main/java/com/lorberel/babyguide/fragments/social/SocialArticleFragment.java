/*
 * Shows one blog article as an HTML page in a WebView. The caller passes a title, an HTML body and
 * a link through setWebViewData before the view is created. onCreateView wraps them with the
 * inline style sheet, decodes character references and loads the page. The options menu hides the
 * two social-network items and shares the article link as plain text through a chooser. unescape
 * is static, so the list fragment also uses it to decode feed content before looking for images.
 */
package com.lorberel.babyguide.fragments.social;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.epc.babyguide.R;

public class SocialArticleFragment extends SherlockFragment 
{
	private String socialTitle;
	private String socialData;
	private String link;
    /**
     * CSS placed in the page head so the feed HTML is styled consistently.
     */
    public final String style = "<style type=\"text/css\"> hr {color:sienna;}"
    		+ "p {margin-bottom: 18px;color: #8A8A8A;font-size: 0.88em;line-height: 150%;}"
    		+ "body {background: #FFFFFF;color: #8A8A8A;font-size: 100%; }"
    		+ "h1 {color: #B6D741;font-size: 1.5em;margin-bottom: 0.5em;}"
    		+ "h2 {color: #8A8A8A;font-size: 1.25em;margin-bottom: 0.5em;}"
    		+ "a {color: #B6D741;font-weight: 700;text-decoration: none;}"
    		+ "img {height: auto;max-width: 100%;}</style>";
	
	@Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
        WebView rootView = (WebView)inflater.inflate(R.layout.fragment_section_social_article, null);
        // Without this, onCreateOptionsMenu is never called for this fragment.
        setHasOptionsMenu(true);
        
        // The whole page goes through unescape, so references in both the title and the body
        // become real characters before loading.
        rootView.loadDataWithBaseURL("", unescape("<!DOCTYPE html><html><head>" + style + 
        		"</head><body><h1>" + socialTitle + "</h1>" + socialData + "</body></html>"), 
        		"text/html", "utf-8", null);
        
        // Retaining the instance keeps the fields set by setWebViewData across configuration
        // changes, since they are not saved to a Bundle.
        setRetainInstance(true);
        
        return rootView;
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		inflater.inflate(R.menu.social_article, menu);
		
		// The inflated menu may lack these items, hence the null checks before hiding them.
		MenuItem fb = menu.findItem(R.id.item_facebook);
		MenuItem tw = menu.findItem(R.id.item_twitter);
		
		if (fb != null)
		{
			fb.setVisible(false);
		}
		if (tw != null)
		{
			tw.setVisible(false);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
	    boolean handled = false;
		
		int id = item.getItemId();
		
	    if (id == R.id.item_share)
	    {
	        handled = true;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
    		shareIntent.setType("text/plain");
    		// Shares only the link given to setWebViewData, not the article text.
    		shareIntent.putExtra(Intent.EXTRA_TEXT, link);
    		startActivity(Intent.createChooser(shareIntent, "Share this article using"));
	    }
		else
		{
			handled = super.onOptionsItemSelected(item);
		}
		
	    return handled;
	}
	
	/**
	 * Each pass replaces the first "&#...;" with the char of its decimal value. For "it&#8217;s":
	 * n=2, m=8, "8217" parses to U+2019. Decoding stops at the first reference with no later ';'
	 * or with a non-decimal body such as "&#x27;". That reference and all later ones stay as they
	 * are.
	 */
	public static String unescape(String s) 
	{
	    // Decode numeric character references such as &#8217;
	    while (true)
	    {
	        int n = s.indexOf("&#");
	        if (n < 0)
	        {
	            break;
	        }
	        
	        // The ';' is searched only after the "&#", so an earlier semicolon cannot end this
	        // reference.
	        int m = s.indexOf(";", n + 2);
	        if (m < 0)
	        {
	            break;
	        }
	        
	        try
	        {
	            s = s.substring(0, n) + (char) Integer.parseInt(s.substring(n + 2, m)) + s.substring(m + 1);
	        }
	        catch (Exception e)
	        {
	            break;
	        }
	    }

	    s = s.replace("&quot;", "\"");

	    s = s.replace("&lt;", "<");

	    s = s.replace("&gt;", ">");

	    // "&amp;" is replaced last, so "&amp;lt;" becomes the text "&lt;" rather than "<".
	    s = s.replace("&amp;", "&");
	    
	    // Remove empty blocks
	    s = s.replace("<div></div>", "");
	    // "&nbsp;" is never decoded above, so this literal still appears here and can be removed.
	    s = s.replace("<p>&nbsp;</p>", "");
	    
	    return s;
	}
	
	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
	}

	/**
	 * Must be called before the view is created, because onCreateView reads these fields to build
	 * the page.
	 */
	public void setWebViewData(String title, String data, String link) 
	{
		socialTitle = title;
		socialData = data;
		this.link = link;
	}
}

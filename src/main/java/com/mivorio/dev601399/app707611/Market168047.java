package com.mivorio.dev601399.app707611;

import android.content.Context;
import android.widget.Toast;

public class Market168047
{
	public void runIntent(final Context context)
	{
		// Get the ID of the app/category we want
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market168047_sublink);
		
		// What type of link is this?
		if(MarketLinks.isAmazon())
		{
			// Extract the ASIN from the link
			final String asin = MarketLinks.getAmazonId(subLink);
			// An empty ASIN means the link could not be parsed, so the user sees a toast instead.
			if(asin.length() > 0)
			{
				// Try the amzn:// scheme, otherwise open up the store page
				subLink = "amzn://apps/" + asin;
				final String fallbackLink = "http://www.amazon.com/gp/mas/dl/" + asin;
				
				// Open the link
				MarketLinks.openLink(context, subLink, fallbackLink);
			}
			else
			{
				// Show an error and return
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		}
		else if(MarketLinks.isAlternate())
		{
			// Use the alternate store link
			subLink = MarketLinks.getAlternateId(context, subLink);
			// A null or empty alternate link does nothing and shows no message.
			if( (subLink != null) && !subLink.equals(""))
			{
				// Open the alternate store link specified
				MarketLinks.openLink(context, subLink, subLink);
			}
		}
		else
		{
			// Add the play scheme
			final String fallbackLink;
			// subLink is a query such as "details?id=...", appended after the scheme.
			final String marketLink = "market://" + subLink;

			// Pick the web fallback depending on the kind of query
			if(!subLink.startsWith("details?") && !subLink.startsWith("developer?"))
			{
				if(subLink.startsWith("dev?"))
					fallbackLink = "https://play.google.com/store/apps/" + subLink;
				else
					fallbackLink = "http://play.google.com/store/" + subLink;
			}
			else
			{
				// App and developer pages live under the apps path
				fallbackLink = "http://play.google.com/store/apps/" + subLink;
			}

			// Open the link
			MarketLinks.openLink(context, marketLink, fallbackLink);
		}
	}
}

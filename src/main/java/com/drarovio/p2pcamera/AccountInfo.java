/*
 * Holds one camera entry's fields. reset returns every field to null or 0. The two getters build
 * labels from account, cutting it at its first "@".
 */
package com.drarovio.p2pcamera;

public class AccountInfo
{
	public String name;
	public String account;
	public String password;
	public int    rotation;
	public String ip;
	
	public String ssid;
	public int    rowState;

	//-------------------------------------------------------------------------------
	public void reset()
	{
		name     = null;
		account  = null;
		password = null;
		rotation = 0;
		ip       = null;
		
		ssid     = null;
		rowState = 0;
	}
	
	//-------------------------------------------------------------------------------
	public String getAccountName()
	{   String acc;
	
	    acc = null;
		if ( account != null )
		{
			acc = account;
			int i = acc.indexOf( "@" );
			// i > 0 keeps the whole string when "@" is missing or first; "cam@host" gives "cam".
			if ( i > 0 ) acc = acc.substring( 0, i );
		}
		
		return( acc );
	}
	
	//-------------------------------------------------------------------------------
	public String getDisplayName()
	{   String displayName;
		
		displayName = null;
		if ( name != null && name.length() > 0 ) displayName = name;
		if ( account != null && account.length() > 0 )
		{
			String acc = account;
			
			int i = acc.indexOf( "@" );
			if ( i > 0 ) acc = acc.substring( 0, i );
			
			// With name "Door" and account "cam@x" the result is "Door ( cam )". With no name it
			// is "( cam )", and with neither field set it is null.
			if ( displayName == null )
				 displayName = "( " + acc + " )";
			else displayName += " ( " + acc + " )";
		}
		
		return( displayName );
	}
}

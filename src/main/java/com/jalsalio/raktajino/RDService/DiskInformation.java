/*
 * Runs df -k on a directory and takes the available and used byte counts of its file system from
 * the output; each stays -1 when it is not found, and FTPSession puts defaults in place of any -1.
 */
package com.jalsalio.raktajino.RDService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.StringTokenizer;

public class DiskInformation
{
	public long			fFreeSpace = -1;
	public long			fUsedSpace = -1;

	DiskInformation( File	directory )
	{
		fFreeSpace		= 	-1;
		fUsedSpace		= 	-1;

		Process			p = null;
		try
		{
			String[]		command = { "/bin/df", "-k", directory.getAbsolutePath() };
			p = Runtime.getRuntime().exec( command );

			BufferedReader	reader = new BufferedReader( new InputStreamReader( p.getInputStream() ) );
			// The first line is the caption.
			String			line1 = reader.readLine();
			if	( line1 == null )
			{
				return;
			}
			// The second line will have the values.
			String			line2 = reader.readLine();
			if	( line2 == null )
			{
				return;
			}

			p.waitFor();

			StringTokenizer	t1 = new StringTokenizer( line1, " " );
			StringTokenizer	t2 = new StringTokenizer( line2, " " );
			// The header and value lines are split on spaces and paired by position, stopping once
			// both columns are found; e.g. a value of 400 under a heading beginning with Used (in
			// any case) gives 400 * 1024 = 409600 bytes.
			while	( t1.hasMoreTokens()  &&  t2.hasMoreTokens() )
			{
				String		key = t1.nextToken();
				String		value = t2.nextToken();
				if	( key.toLowerCase().startsWith( "avail" ) )
				{
					fFreeSpace = ( Long.parseLong( value ) * 1024L );
				}
				else if	( key.toLowerCase().startsWith( "used" ) )
				{
					fUsedSpace = ( Long.parseLong( value ) * 1024L );
				}
				if	( ( fFreeSpace >= 0 )  &&  ( fUsedSpace >= 0 ) )
				{
					break;
				}
			}
		}
		catch	( Exception e )
		{
			// Any failure, such as a value that is not a number, resets both fields to -1.
			fUsedSpace = -1;
			fFreeSpace = -1;
		}
		finally
		{
			try
			{
				if	( p != null )
				{
					p.getOutputStream().close();
					p.getInputStream().close();
					p.getErrorStream().close();
					p.waitFor();
				}
			}
			catch	( Exception e )
			{
				// nop.
			}
		}
	}

}

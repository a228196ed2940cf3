/*
 * Reads command-line options into settings, then starts the FTP service thread and a NameService
 * thread given the NetBIOS port and service name, and keeps the main thread alive. The main thread
 * polls standard input every three seconds and exits the process when that poll throws an
 * IOException. Options are checked into locals and copied into the fields only when all of them
 * are valid, so start() must run after processArgs() to see them.
 */
package com.jalsalio.raktajino.RDService;

import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;

public class Main
{
	public static final String		kProgramName = "RDService";
	public static final String		kProgramVersion = "1.0 beta 3";

	/**
	 * No option changes the control port or the NetBIOS name-service port, so they stay at 21 and
	 * 137.
	 */
	protected int		fFTPControlPort = 21;
	protected int		fFTPDataPortFrom = 0;			// 0 <= automatic assignment
	protected int		fFTPDataPortTo = 0;
	/**
	 * 1 MiB (1048576 bytes), the size of each session's copy buffer.
	 */
	protected int		fFTPBufferSize = 1024 * 1024;
	protected int		fNetBIOSNSPort = 137;
	protected String	fDstDirectory = ".";
	protected String	fServiceName = kProgramName;


	public static void main( String[] args )
	{
		Main	application = new Main();

		application.processArgs( args );

		application.start();

		for	( ; ; )
		{
			try
			{
				System.in.available();
				Thread.sleep( 3000 );
			}
			catch	( InterruptedException e )
			{
				// nop.
			}
			catch	( IOException e )
			{
				System.exit( 0 );
			}
		}
	}

	protected void start()
	{
		new FTPService( fFTPControlPort, fFTPDataPortFrom, fFTPDataPortTo, fFTPBufferSize, fDstDirectory ).start();
		new NameService( fNetBIOSNSPort, fServiceName ).start();
	}

	protected void processArgs( String[] args )
	{
		boolean		showSettings = false;
		boolean		error = false;
		boolean		showHelpMessage = false;
		int			ftpDataPortFrom = fFTPDataPortFrom;
		int			ftpDataPortTo = fFTPDataPortTo;
		int			ftpBufferSize = fFTPBufferSize;
		String		dstDirectory = fDstDirectory;
		String		serviceName = fServiceName;

		// An option that takes a value refuses one starting with '-', so negative numbers and
		// paths beginning with '-' are reported as missing; an invalid value is still skipped by
		// the i++.
		for	( int i = 0; i < args.length; i++ )
		{
			if	( args[i].equals( "-p" ) )
			{
				if	( i+1 < args.length  &&  !args[i+1].startsWith( "-" ) )
				{
					// -p 5000 sets both ends to 5000; -p 5000:5010 gives the range 5000 to 5010;
					// three or more fields are an error.
					StringTokenizer		tokens = new StringTokenizer( args[i+1], ":" );
					int					ntokens = tokens.countTokens();
					try
					{
						if	( ntokens == 1 )
						{
							ftpDataPortFrom = Integer.parseInt( tokens.nextToken() );
							ftpDataPortTo = ftpDataPortFrom;
						}
						else if	( ntokens == 2 )
						{
							ftpDataPortFrom = Integer.parseInt( tokens.nextToken() );
							ftpDataPortTo = Integer.parseInt( tokens.nextToken() );
						}
						else
						{
							System.err.println( "Need to specify two integer numbers : " +args[i+1] );
							error = true;
						}
					}
					catch	( NumberFormatException e )
					{
						System.err.println( "Need to specify two integer numbers : " +args[i+1] );
						error = true;
					}

					i++;
				}
				else
				{
					System.err.println( "Missing a port number : " +args[i] );
					error = true;
				}
			}
			else if	( args[i].equals( "-d" ) )
			{
				if	( i+1 < args.length  &&  !args[i+1].startsWith( "-" ) )
				{
					File		dir = new File( args[i+1] );
					// The directory must already exist when the options are read.
					if	( dir.isDirectory() )
					{
						dstDirectory = args[i+1];
					}
					else
					{
						System.err.println( "Need to specify a directory path : " +args[i+1] );
						error = true;
					}

					i++;
				}
				else
				{
					System.err.println( "Missing a directory : " +args[i] );
					error = true;
				}
			}
			else if	( args[i].equals( "-b" ) )
			{
				if	( i+1 < args.length  &&  !args[i+1].startsWith( "-" ) )
				{
					try
					{
						ftpBufferSize = Integer.parseInt( args[i+1] );
					}
					catch	( NumberFormatException e )
					{
						System.err.println( "Need to specify an integer numbers : " +args[i+1] );
						error = true;
					}

					i++;
				}
				else
				{
					System.err.println( "Missing a buffer size : " +args[i] );
					error = true;
				}
			}
			else if	( args[i].equals( "-n" ) )
			{
				if	( i+1 < args.length  &&  !args[i+1].startsWith( "-" ) )
				{
					serviceName = args[i+1];

					i++;
				}
				else
				{
					System.err.println( "Missing an NETBIOS name : " +args[i] );
					error = true;
				}
			}
			else if	( args[i].equals( "-s" ) )
			{
				showSettings = true;
			}
			else if	( args[i].equals( "-h" ) )
			{
				// -h counts as an error, so the usage line prints before the option list.
				error = true;
				showHelpMessage = true;
			}
			else
			{
				System.err.println( "Unknown option : " +args[i] );
				error = true;
			}
		}

		if	( error )
		{
			System.err.println( "Usage : " +kProgramName+ " [-p <from>:<to>] [-b <size>] [-d <directory>] [-n <name>] [-c] [-s] [-h]" );
		}
		if	( showHelpMessage )
		{
			System.err.println( "Options :" );
			System.err.println( "  -p : Specify the range of the data port for the FTP connection." );
			System.err.println( "  -b : Specify the FTP buffer size." );
			System.err.println( "  -d : Specify the destination directory." );
			System.err.println( "  -n : Specify the NETBIOS name." );
			System.err.println( "  -s : Display the setting summaries." );
			System.err.println( "  -h : Display the help messages." );
		}

		if	( showHelpMessage  ||  error )
		{
			// Help and errors both exit with status 0 before any field is changed.
			System.exit( 0 );
		}

		// A from-port of 0 forces the whole range to 0, so each session tries only port 0; e.g. -p
		// 0:10 becomes 0 to 0.
		if	( ftpDataPortFrom == 0 )
		{
			ftpDataPortTo = 0;
		}

		fFTPDataPortFrom = ftpDataPortFrom;
		fFTPDataPortTo = ftpDataPortTo;
		fFTPBufferSize = ftpBufferSize;
		fDstDirectory = dstDirectory;
		fServiceName = serviceName;

		System.out.println( kProgramName +" " +kProgramVersion );
		System.out.println( "Copyright 2004,2005 sample-maker. (http://sample-maker.example/)" );
		if	( showSettings )
		{
			System.out.println( "FTP control           : port " +fFTPControlPort );
			if	( fFTPDataPortFrom == 0 )
			{
				System.out.println( "FTP data              : (automatic assignment)" );
			}
			else
			{
				System.out.println( "FTP data              : port " +fFTPDataPortFrom+ " - " +fFTPDataPortTo );
			}
			System.out.println( "FTP buffer size       : " +fFTPBufferSize );
			System.out.println( "NETBIOS NS            : port " +fNetBIOSNSPort );
			System.out.println( "NETBIOS service name  : " +fServiceName );
			System.out.println( "Destination directory : " +fDstDirectory );
		}
		System.out.println( "Ready." );
	}

}

/*
 * Listens on the FTP control port and hands every accepted connection to a new FTPSession thread,
 * passing along the same data port range, buffer size and destination directory; sessions run
 * concurrently and share only those settings.
 */
package com.jalsalio.raktajino.RDService;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class FTPService  extends  Thread
{
	protected int		fFTPControlPort;
	protected int		fFTPDataPortFrom;
	protected int		fFTPDataPortTo;
	protected int		fFTPBufferSize;
	protected String	fDstDirectory;


	FTPService( int ftpControlPort, int ftpDataPortFrom, int ftpDataPortTo, int ftpBufferSize, String dstDirectory )
	{
		fFTPControlPort = ftpControlPort;
		fFTPDataPortFrom = ftpDataPortFrom;
		fFTPDataPortTo = ftpDataPortTo;
		fFTPBufferSize = ftpBufferSize;
		fDstDirectory = dstDirectory;
	}

	public void run()
	{
		try
		{
			doFTPService();
		}
		catch	( Exception e )
		{
			// A failure to bind or accept ends only this thread, after the message is logged.
			System.err.println( "FTP service : " +e.getMessage() );
		}
	}

	protected void doFTPService() throws IOException
	{
		ServerSocket	serverSocket = new ServerSocket( fFTPControlPort );

		try
		{
			for	( ; ; )
			{
				Socket		controlSocket =  serverSocket.accept();
				if	( controlSocket != null )
				{
					FTPSession	session = new FTPSession( controlSocket, fFTPDataPortFrom, fFTPDataPortTo, fFTPBufferSize, fDstDirectory );
					session.start();
				}
			}
		}
		finally
		{
			serverSocket.close();
		}
	}
}

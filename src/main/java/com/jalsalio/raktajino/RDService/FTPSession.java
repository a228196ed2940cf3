/*
 * Runs one FTP control connection as its own thread, answering a small command set in passive mode
 * only. Before the greeting it binds a single data listener, which every PASV, STOR and RETR in
 * the session reuses, and each data connection must come from the control peer's address. STOR
 * takes two fixed names: a .dat stream saved as an .mpg file named from a title in its header, and
 * an XML file parsed for a title size and then deleted. That size stays in the session and is
 * compared with free disk space when RETR asks for $xml$status.xml, whose XML reply reports
 * readiness and disk usage.
 */
package com.jalsalio.raktajino.RDService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class FTPSession extends Thread
{
	protected Socket	fControlSocket;
	protected int		fFTPDataPortFrom;
	protected int		fFTPDataPortTo;
	protected int		fFTPBufferSize;
	protected String	fDstDirectory;

	/**
	 * Reported instead of the free space when DiskInformation cannot find it: 600 * 1024 * 1024 *
	 * 1024 = 644245094400 bytes.
	 */
	protected static final long		kDefaultFreeSpace = 600L * 1024L * 1024L * 1024L;
	protected static final long		kDefaultUsedSpace = 0L;


	FTPSession( Socket controlSocket, int ftpDataPortFrom, int ftpDataPortTo, int ftpBufferSize, String dstDirectory )
	{
		fControlSocket = controlSocket;
		fFTPDataPortFrom = ftpDataPortFrom;
		fFTPDataPortTo = ftpDataPortTo;
		fFTPBufferSize = ftpBufferSize;
		fDstDirectory = dstDirectory;
	}

	public void run()
	{
		try
		{
			doFTPSession();
		}
		catch	( Exception e )
		{
			System.err.println( "FTP session : " +e.getMessage() );
		}
	}

	public void doFTPSession() throws IOException, ParserConfigurationException, SAXException
	{
		PrintWriter		out = null;
		BufferedReader	in = null;
		ServerSocket	serverSocket = null;
		// Set by a successful upload of the XML file and read by a later RETR; an upload that
		// yields no size (-1) leaves the previous value in place.
		long			lastTitleSize = -1;

		try
		{
			// Binds one listening data socket for the whole session on the first port in the range
			// that can be bound; with the range 0 to 0 the system picks the port. If every port
			// fails, the last bind error ends the session.
			for	( int port = fFTPDataPortFrom; port <= fFTPDataPortTo; port++ )
			{
				try
				{
					serverSocket = new ServerSocket( port );
					break;
				}
				catch	( IOException e )
				{
					if	( port == fFTPDataPortTo )
					{
						throw e;
					}
				}
			}

			out = new PrintWriter( fControlSocket.getOutputStream() );
			in = new BufferedReader( new InputStreamReader( fControlSocket.getInputStream() ) );

			// 220 Service ready for new user.
			writeStatus( out, "220 Connected. <00:00:00:000>." );

			for	( ; ; )
			{
				// A null line means the client closed the control connection, which ends the
				// session.
				String		tmp = in.readLine();
				if	( tmp == null )
				{
					break;
				}

				System.out.println( tmp );

				StringTokenizer	tokens = new StringTokenizer( tmp );
				// Commands are matched case-sensitively; a blank line gives an empty command and
				// falls through to 502.
				String			cmd = tokens.hasMoreTokens() ? tokens.nextToken() : "";
				if	( cmd.equals( "USER" ) )
				{
					// 331 User name okay, need password.
					writeStatus( out, "331 Anonymous login OK, send e-mail as password." );
				}
				else if	( cmd.equals( "PASS" ) )
				{
					// 230 User logged in, proceed.
					writeStatus( out, "230 Anonymous user logged in, proceed." );
				}
				else if	( cmd.equals( "TYPE" ) )
				{
					// 200 Command okay.
					writeStatus( out, "200 Type set to I." );
				}
				else if	( cmd.equals( "PASV" ) )
				{
					String		host = fControlSocket.getLocalAddress().getHostAddress().replace( '.', ',' );
					int			localPort = serverSocket.getLocalPort();
					String		hiPort = String.valueOf( localPort / 256 );
					String		loPort = String.valueOf( localPort % 256 );

					// 227 Entering Passive Mode (h1,h2,h3,h4,p1,p2).
					writeStatus( out, "227 Entering Passive Mode (" +host+ "," +hiPort+ "," +loPort+ ")." );
				}
				else if	( cmd.equals( "STOR" ) )
				{
					if	( tokens.hasMoreElements() )
					{
						// Only the first token after the command is used as the name, with
						// separators and dot runs rewritten.
						String	fileName = copySafeFileName( tokens.nextToken() );
						long			titleSize = receiveFile( fileName, serverSocket, fControlSocket.getInetAddress(), out );
						if	( titleSize >= 0 )
						{
							lastTitleSize = titleSize;
						}
					}
					else
					{
						writeStatus( out, "501 Syntax error in parameters or arguments." );
					}
				}
				else if	( cmd.equals( "RETR" ) )
				{
					if	( tokens.hasMoreElements() )
					{
						String	fileName = tokens.nextToken();
						sendFile( fileName, serverSocket, fControlSocket.getInetAddress(), out, lastTitleSize );
					}
					else
					{
						writeStatus( out, "501 Syntax error in parameters or arguments." );
					}
				}
				else if	( cmd.equals( "QUIT" ) )
				{
					// 221 Service closing control connection.
					writeStatus( out, "221 Thank you for using the FTP service." );
					break;
				}
				else
				{
					// 502 Command not implemented.
					writeStatus( out, "502 Command not implemented." );
				}
			}
		}
		finally
		{
			// Closes the streams, the data listener and the control socket however the loop ends,
			// including on an exception.
			if	( out != null )
			{
				out.close();
			}
			if	( in != null )
			{
				in.close();
			}
			if	( serverSocket != null )
			{
				serverSocket.close();
			}
			if	( fControlSocket != null )
			{
				fControlSocket.close();
			}
		}
	}

	/**
	 * Accepts one data connection on the session's listener and stores the upload; returns the
	 * size read from an uploaded XML file, or -1 for the .dat stream and for any rejected or
	 * failed transfer.
	 */
	protected long receiveFile( String remoteFileName, ServerSocket serverSocket, InetAddress controlInetAddr, PrintWriter out ) throws IOException, ParserConfigurationException, SAXException
	{
		long		titleSize = -1;
		File		tmpFile = null;
		String		fileType = null;

		// Only two fixed names are accepted; any other gets 550 before any data connection is
		// awaited.
		if	( remoteFileName.equals( "$netdubbing$dev0.dat" ) )
		{
			fileType = ".dat";
		}
		else if	( remoteFileName.equals( "$netdubbing$dubbinginfo.xml" ) )
		{
			fileType = ".xml";
		}
		else
		{
			writeStatus( out, "550 Requested action not taken." );
			return	titleSize;
		}

		// Blocks until the client opens the data connection announced by PASV.
		Socket		dataSocket = serverSocket.accept();
		if	( dataSocket == null )
		{
			return	titleSize;
		}

		// A data connection from a host other than the control peer is closed, and -1 is returned
		// with no status reply.
		if	( !dataSocket.getInetAddress().equals( controlInetAddr ) )
		{
			dataSocket.close();

			return	titleSize;
		}

		InputStream			in = dataSocket.getInputStream();
		writeStatus( out, "150 File status okay; about to open data connection." );

		try
		{
			OutputStream		cacheFP = null;
			try
			{
				if	( fileType.equals(".dat") )
				{
					// The header must arrive in full, 0x1800 bytes read in a loop because one read
					// may return fewer; end of stream before that gives 550.
					byte			headerArray[] = new byte[ 0x1800 ];
					for	( int len = 0; len < headerArray.length; )
					{
						int		readSize = in.read( headerArray, len, headerArray.length - len );
						if	( readSize < 0 )
						{
							writeStatus( out, "550 Requested action not taken." );
							return	titleSize;
						}
						len += readSize;
					}
					// The title taken from the header names the output file, with separators and
					// dot runs rewritten.
					String		programTitle = copySafeFileName( readProgramTitle(headerArray) );
					if	( programTitle == null )
					{
						writeStatus( out, "550 Requested action not taken." );
						return	titleSize;
					}

					// Reserves the name, so a second recording of the same title becomes
					// Title#1.mpg rather than overwriting the first.
					tmpFile = createUniqueFile( fDstDirectory, programTitle, ".mpg" );
					cacheFP = new FileOutputStream( tmpFile );

					try
					{
						// Makes the recording writable by all users; a failure to run chmod is
						// ignored and the upload goes on.
						String[]		command = { "/bin/chmod", "a+w", tmpFile.getAbsolutePath() };
						Process		process = Runtime.getRuntime().exec( command );
						process.waitFor();
						process.getOutputStream().close();
						process.getInputStream().close();
						process.getErrorStream().close();
					}
					catch	( IOException e )
					{
						// nop.
					}
					catch	( InterruptedException e )
					{
						// nop.
					}

					System.out.println( tmpFile.getName() );

					// The header was already taken from the stream, so it is written first to keep
					// the file complete.
					cacheFP.write( headerArray );
				}
				else if	( fileType.equals(".xml") )
				{
					try
					{
						// The XML goes to a temporary file; if this method is missing at run time,
						// a name in the destination directory is reserved instead.
						tmpFile = File.createTempFile( "RDService", fileType );
						tmpFile.deleteOnExit();
						cacheFP = new FileOutputStream( tmpFile );
					}
					catch	( NoSuchMethodError e )
					{
						tmpFile = createUniqueFile( fDstDirectory, "dubbinginfo", ".xml" );
						cacheFP = new FileOutputStream( tmpFile );
					}
				}
				else
				{
					writeStatus( out, "550 Requested action not taken." );
					return	titleSize;
				}

				// Copies the rest of the stream in chunks of the configured buffer size until the
				// client closes the data connection.
				byte[]		buffer = new byte[ fFTPBufferSize ];
				for	( ; ; )
				{
					int		len = in.read( buffer );
					if	( len < 0 )
					{
						break;
					}
					if	( cacheFP != null )
					{
						cacheFP.write( buffer, 0, len );
					}
				}
			}
			finally
			{
				if	( cacheFP != null )
				{
					cacheFP.close();
				}
			}

			// The output stream was closed by the finally above, so the parser reads the whole
			// file.
			if	( fileType.equals(".xml")  &&  tmpFile != null )
			{
				titleSize = readTitleSize( tmpFile );
			}
		}
		finally
		{
			dataSocket.close();
			if	( fileType.equals(".xml")  &&  tmpFile != null )
			{
				// The XML copy is removed after parsing, even when parsing throws; the .mpg
				// recording is kept.
				tmpFile.delete();
			}
		}

		// 226 Closing data connection.
		writeStatus( out, "226 Closing data connection." );

		return	titleSize;
	}

	/**
	 * Serves only $xml$status.xml, built on the fly from the destination directory's disk usage
	 * and the title size from the session's last XML upload.
	 */
	protected void sendFile( String remoteFileName, ServerSocket serverSocket, InetAddress controlInetAddr, PrintWriter out, long newTitleSize ) throws IOException
	{
		if	( !remoteFileName.equals( "$xml$status.xml" ) )
		{
			writeStatus( out, "550 " +remoteFileName+ ": No such file or directory." );
			return;
		}

		Socket		dataSocket = serverSocket.accept();
		if	( dataSocket == null )
		{
			return;
		}

		if	( !dataSocket.getInetAddress().equals( controlInetAddr ) )
		{
			dataSocket.close();

			return;
		}

		try
		{
			// 150 File status okay; about to open data connection.
			writeStatus( out, "150 File status okay; about to open data connection." );

			DiskInformation		info = new DiskInformation( new File( fDstDirectory ) );
			long		freeSpace = info.fFreeSpace;
			long		usedSpace = info.fUsedSpace;
			// A -1 from DiskInformation means unknown, and the default is used for that value.
			if	( freeSpace < 0 )
			{
				freeSpace = kDefaultFreeSpace;
			}
			if	( usedSpace < 0 )
			{
				usedSpace = kDefaultUsedSpace;
			}
			NumberFormat	formatter = NumberFormat.getInstance();
			System.out.println( formatter.format( usedSpace ) +" bytes used, " +formatter.format( freeSpace ) +" bytes free." );

			if	( newTitleSize >= 0 )
			{
				System.out.println( formatter.format( newTitleSize ) +" bytes will be received." );
			}

			PrintWriter	writer = new PrintWriter( dataSocket.getOutputStream() );
			writer.println( "<?xml version=\"1.0\" encoding=\"shift_jis\"?>" );
			writer.println( "<status>" );
			writer.println( "<dubbing>ready</dubbing>" );
			// Reports busy only when a title size is known and exceeds the free space; e.g.
			// 1073741824 bytes against 524288000 bytes free gives busy.
			if	( newTitleSize >= 0  &&  newTitleSize > freeSpace )
			{
				writer.println( "<accept_dubbing>busy</accept_dubbing>" );
				System.out.println( "The dubbing will be stopped, because there is not enough space on the disk." );
			}
			else
			{
				writer.println( "<accept_dubbing>ready</accept_dubbing>" );
			}
			// Byte counts are divided by 0x800 with truncation; e.g. 614400 free bytes give 300.
			writer.println( "<device0_remain>" +String.valueOf( freeSpace / 0x800L ) +"</device0_remain>" );
			writer.println( "<device0_recorded>" +String.valueOf( usedSpace / 0x800L ) +"</device0_recorded>" );
			writer.println( "<device0_title_remain>362</device0_title_remain>" );
			writer.println( "</status>" );
			writer.close();
		}
		finally
		{
			dataSocket.close();
		}

		// 226 Closing data connection.
		writeStatus( out, "226 Closing data connection." );
	}

	/**
	 * Flushes after every reply so the client sees it at once, and echoes it to standard output as
	 * a log.
	 */
	protected void writeStatus( PrintWriter out, String message )
	{
		out.println( message );
		out.flush();

		System.out.println( message );
	}

	/**
	 * Decodes 0x40 bytes from offset 0x84 as Shift_JIS and trims them; returns null only when the
	 * array is shorter than 0xC4 = 0x84 + 0x40 bytes.
	 */
	protected String readProgramTitle( byte[] headerArray ) throws IOException
	{
		String	title = null;

		if	( headerArray.length >= 0xC4 )
		{
			title = new String( headerArray, 0x84, 0x40, "Shift_JIS" ).trim();
		}

		return	title;
	}


	/**
	 * Rewrites path separators, '/' and ':' as '-' and collapses each run of two or more dots into
	 * one '_', leaving single dots alone; e.g. " a..b/c " trims to "a..b/c", the run at index 1
	 * has length 2 so '_' is set there and the second dot deleted, then '/' at index 3 becomes
	 * '-', giving "a_b-c".
	 */
	protected String copySafeFileName( String name )
	{
		StringBuffer	tmp = new StringBuffer( name.trim() );

		for	( int i = 0; i < tmp.length(); i++ )
		{
			char		c = tmp.charAt( i );
			if	( c == File.separatorChar  ||  c == File.pathSeparatorChar  ||  c == '/'  ||  c == ':' )
			{
				// replace ':' '/' '\' with '-'.
				tmp.setCharAt( i, '-' );
			}
			else if	( c == '.' )
			{
				// replace .. with _.
				int		len = 1;
				for	( ; i + len < tmp.length(); )
				{
					char	c2 = tmp.charAt( i + len );
					if	( c2 == '.' )
					{
						len++;
					}
					else
					{
						break;
					}
				}
				if	( len >= 2 )
				{
					tmp.setCharAt( i, '_' );
					// After the deletion, the next step of the loop lands on the character that
					// followed the run.
					tmp.delete( i + 1, i + len );
				}
			}
		}

		return	tmp.toString();
	}

	/**
	 * Synchronized on the class, so sessions calling this method at once cannot both pick the same
	 * free name between the exists check and the creation. If prefix+extension exists it tries
	 * prefix#1, prefix#2 and so on, then creates the chosen file empty to reserve it.
	 */
	protected static synchronized File createUniqueFile( String directory, String prefix, String extension ) throws IOException
	{
		File		tmpFile = new File( directory, prefix +extension );

		if	( tmpFile.exists() )
		{
			int		n = 1;
			for	( ; ; )
			{
				tmpFile = new File( directory, prefix +"#" +n+ extension );
				if	( !tmpFile.exists() )
				{
					break;
				}
				n++;
			}
		}

		// touch.
		OutputStream	fp = new FileOutputStream( tmpFile );
		fp.close();

		return	tmpFile;
	}

	/**
	 * Returns the text of the first titlesize element times 0x800, e.g. 100 gives 204800; returns
	 * -1 when the element or its text is absent, or when parser classes or methods are missing at
	 * run time.
	 */
	protected long readTitleSize( File titleFile ) throws IOException, ParserConfigurationException, SAXException
	{
		long	titleSize = -1;

		try
		{
			DocumentBuilderFactory	docBuilderFactory = DocumentBuilderFactory.newInstance();
			// The file comes from the network; do not resolve external entities or DTDs.
			docBuilderFactory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			docBuilderFactory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			docBuilderFactory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
			docBuilderFactory.setExpandEntityReferences( false );
			DocumentBuilder		docBuilder = docBuilderFactory.newDocumentBuilder();
			Document	doc = docBuilder.parse( titleFile );
			Element		rootElement = doc.getDocumentElement();
			Element		titleElement = (Element)rootElement.getElementsByTagName( "titlesize" ).item( 0 );
			if	( titleElement != null  &&  titleElement.getFirstChild() != null )
			{
				titleSize = ( Long.parseLong( titleElement.getFirstChild().getNodeValue() ) * 0x800 );
			}
		}
		catch	( NoClassDefFoundError e )
		{
			titleSize = -1;
		}
		catch	( NoSuchMethodError e )
		{
			titleSize = -1;
		}

		return	titleSize;
	}

}

/*
 * Tests the services started once by startServices on free loopback ports. FTP tests call
 * connect() first, which sets fIn and fOut; command(), store() and retrieve() then use that
 * control connection, and store() and retrieve() also open a passive data socket through
 * openDataSocket(). Name service tests build raw NAME QUERY packets with query() and send them
 * through ask(), which returns null when no reply comes within the socket timeout.
 */
package com.jalsalio.raktajino.RDService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// The services as Main.start() runs them, on free ports, talked to over loopback as the recorder talks.
public class RDServiceTest
{
	@ClassRule
	public static TemporaryFolder	fFolder = new TemporaryFolder();

	protected static int		fFTPControlPort;
	protected static int		fNetBIOSNSPort;

	protected BufferedReader	fIn;
	protected PrintWriter		fOut;


	@BeforeClass
	public static void startServices() throws Exception
	{
		// Binding to port 0 lets the system choose a free port, and closing both sockets leaves
		// those port numbers for the services to bind.
		ServerSocket	freeTCP = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		DatagramSocket	freeUDP = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		fFTPControlPort = freeTCP.getLocalPort();
		fNetBIOSNSPort = freeUDP.getLocalPort();
		freeTCP.close();
		freeUDP.close();

		Main	application = new Main();
		application.processArgs( new String[] { "-d", fFolder.getRoot().getPath(), "-n", "MYPC" } );
		application.fFTPControlPort = fFTPControlPort;
		application.fNetBIOSNSPort = fNetBIOSNSPort;
		application.start();

		// The services start on threads of their own: wait for the FTP control port.
		for	( int i = 0; ; i++ )
		{
			try
			{
				new Socket( InetAddress.getLoopbackAddress(), fFTPControlPort ).close();
				break;
			}
			catch	( ConnectException e )
			{
				// Connection attempts run for i from 0 to 50, with a 100 ms sleep after each of
				// the first 50 failures, so startup gets about five seconds before the last
				// ConnectException is rethrown.
				if	( i == 50 )
				{
					throw	e;
				}
				Thread.sleep( 100 );
			}
		}
	}

	@Test
	public void processArgsSetsTheSettings()
	{
		Main	application = new Main();
		application.processArgs( new String[] { "-p", "5000:5010", "-b", "4096", "-d", fFolder.getRoot().getPath(), "-n", "MYPC", "-s" } );
		assertEquals( 5000, application.fFTPDataPortFrom );
		assertEquals( 5010, application.fFTPDataPortTo );
		assertEquals( 4096, application.fFTPBufferSize );
		assertEquals( fFolder.getRoot().getPath(), application.fDstDirectory );
		assertEquals( "MYPC", application.fServiceName );

		// A -p value with no colon is expected to set both ends of the data port range to the same
		// port.
		application.processArgs( new String[] { "-p", "6000" } );
		assertEquals( 6000, application.fFTPDataPortFrom );
		assertEquals( 6000, application.fFTPDataPortTo );
	}

	@Test
	public void ftpSessionAnswersTheCommands() throws IOException
	{
		connect();
		assertTrue( command( "USER anonymous" ).startsWith( "331 " ) );
		assertTrue( command( "PASS recorder@" ).startsWith( "230 " ) );
		assertTrue( command( "TYPE I" ).startsWith( "200 " ) );
		openDataSocket().close();
		assertTrue( command( "NOOP" ).startsWith( "502 " ) );
		assertTrue( command( "QUIT" ).startsWith( "221 " ) );
	}

	@Test
	public void storedTitleLandsAsUniqueSafeFile() throws IOException
	{
		byte[]		title = "\u30cb\u30e5\u30fc\u30b9".getBytes( "Shift_JIS" );
		// The title bytes sit at offset 0x84 in a 0x1800-byte header, which is followed by 5000
		// filled bytes, so the file has both header and body.
		byte[]		content = new byte[ 0x1800 + 5000 ];
		System.arraycopy( title, 0, content, 0x84, title.length );
		Arrays.fill( content, 0x1800, content.length, (byte)0x47 );

		connect();
		store( "$netdubbing$dev0.dat", content );
		// Storing the same title a second time must not overwrite the first file, and is expected
		// to get the suffix #1.
		store( "$netdubbing$dev0.dat", content );
		assertArrayEquals( content, readFile( "\u30cb\u30e5\u30fc\u30b9.mpg" ) );
		assertArrayEquals( content, readFile( "\u30cb\u30e5\u30fc\u30b9#1.mpg" ) );

		byte[]		unsafe = "../a/b:c".getBytes( "Shift_JIS" );
		System.arraycopy( unsafe, 0, content, 0x84, unsafe.length );
		store( "$netdubbing$dev0.dat", content );
		// The expected name shows the mapping the test demands: the leading ".." becomes "_" and
		// each "/" or ":" becomes "-".
		assertArrayEquals( content, readFile( "_-a-b-c.mpg" ) );
	}

	@Test
	public void statusTellsWhetherTheTitleFits() throws IOException
	{
		connect();
		store( "$netdubbing$dubbinginfo.xml", "<?xml version=\"1.0\"?><dubbinginfo><titlesize>1</titlesize></dubbinginfo>".getBytes( "UTF-8" ) );
		assertTrue( retrieve( "$xml$status.xml" ).contains( "<accept_dubbing>ready</accept_dubbing>" ) );

		// A title size of 1 must fit and be answered ready, while this very large size is expected
		// to be answered busy.
		store( "$netdubbing$dubbinginfo.xml", "<?xml version=\"1.0\"?><dubbinginfo><titlesize>1000000000000000</titlesize></dubbinginfo>".getBytes( "UTF-8" ) );
		assertTrue( retrieve( "$xml$status.xml" ).contains( "<accept_dubbing>busy</accept_dubbing>" ) );
	}

	@Test
	public void otherOrMissingFileNamesAreRefused() throws IOException
	{
		connect();
		assertTrue( command( "STOR other.dat" ).startsWith( "550 " ) );
		assertTrue( command( "RETR other.xml" ).startsWith( "550 " ) );
		// A command with no file name gets 501, while a file name the service does not serve gets
		// 550.
		assertTrue( command( "STOR" ).startsWith( "501 " ) );
		assertTrue( command( "RETR" ).startsWith( "501 " ) );
	}

	@Test
	public void nameServiceAnswersItsNameAlone() throws IOException
	{
		DatagramSocket	socket = new DatagramSocket( 0, InetAddress.getLoopbackAddress() );
		socket.setSoTimeout( 500 );

		// The service may still be starting.
		byte[]		answer = null;
		// Up to ten tries, each waiting at most 500 ms, cover a name service thread that is not
		// yet receiving.
		for	( int i = 0; i < 10  &&  answer == null; i++ )
		{
			answer = ask( socket, query( "mypc", 0x1234 ) );
		}
		assertNotNull( answer );
		// The header echoes the query's id 0x1234, carries flags byte 0x85 and reports one answer
		// record.
		assertArrayEquals( new byte[] { 0x12, 0x34, (byte)0x85, 0, 0, 0, 0, 1, 0, 0, 0, 0 }, Arrays.copyOfRange( answer, 0, 12 ) );
		assertArrayEquals( Arrays.copyOfRange( query( "mypc", 0x1234 ), 12, 50 ), Arrays.copyOfRange( answer, 12, 50 ) );
		assertArrayEquals( new byte[] { 0, 6, 0, 0, 127, 0, 0, 1 }, Arrays.copyOfRange( answer, 54, answer.length ) );

		byte[]		response = query( "MYPC", 0x1235 );
		// Setting bit 0x80 of byte 2 marks the packet as a response, which the service must
		// ignore.
		response[2] |= 0x80;
		assertNull( ask( socket, query( "OTHER", 0x1236 ) ) );
		assertNull( ask( socket, response ) );
		// Three bytes are shorter than a header plus a 32-letter name, so this packet is dropped.
		assertNull( ask( socket, new byte[] { 0x12, 0x37, 0x01 } ) );

		answer = ask( socket, query( "MYPC", 0x1238 ) );
		assertNotNull( answer );
		// Checking the id's low byte 0x38 shows that this answer belongs to the last query and is
		// not a late reply to an earlier one.
		assertEquals( 0x38, answer[1] );
		socket.close();
	}

	protected void connect() throws IOException
	{
		Socket		control = new Socket( InetAddress.getLoopbackAddress(), fFTPControlPort );
		fIn = new BufferedReader( new InputStreamReader( control.getInputStream() ) );
		fOut = new PrintWriter( control.getOutputStream() );
		assertTrue( fIn.readLine().startsWith( "220 " ) );
	}

	protected String command( String line ) throws IOException
	{
		fOut.print( line +"\r\n" );
		fOut.flush();
		return	fIn.readLine();
	}

	protected Socket openDataSocket() throws IOException
	{
		// The six numbers are four address parts and two port bytes. For example
		// (127,0,0,1,19,137) gives port 19*256+137 = 5001.
		Matcher		m = Pattern.compile( "^227 .*\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)" ).matcher( command( "PASV" ) );
		assertTrue( m.find() );
		return	new Socket( m.group( 1 )+ "." +m.group( 2 )+ "." +m.group( 3 )+ "." +m.group( 4 ), Integer.parseInt( m.group( 5 ) ) * 256 + Integer.parseInt( m.group( 6 ) ) );
	}

	protected void store( String name, byte[] content ) throws IOException
	{
		Socket		data = openDataSocket();
		// The 150 reply must come before any data is written. Closing the data socket ends the
		// upload, and only after that is 226 read from the control connection.
		assertTrue( command( "STOR " +name ).startsWith( "150 " ) );
		data.getOutputStream().write( content );
		data.close();
		assertTrue( fIn.readLine().startsWith( "226 " ) );
	}

	protected String retrieve( String name ) throws IOException
	{
		Socket		data = openDataSocket();
		assertTrue( command( "RETR " +name ).startsWith( "150 " ) );
		// The status text is decoded as Shift_JIS before the caller searches it.
		String		text = new String( readAll( data.getInputStream() ), "Shift_JIS" );
		data.close();
		assertTrue( fIn.readLine().startsWith( "226 " ) );
		return	text;
	}

	protected byte[] readFile( String name ) throws IOException
	{
		return	readAll( new FileInputStream( new File( fFolder.getRoot(), name ) ) );
	}

	protected static byte[] readAll( InputStream in ) throws IOException
	{
		ByteArrayOutputStream	bytes = new ByteArrayOutputStream();
		byte[]		buffer = new byte[ 8192 ];
		// read returns -1 at end of stream, which ends the loop. The stream is closed afterwards.
		for	( int len; ( len = in.read( buffer ) ) >= 0; )
		{
			bytes.write( buffer, 0, len );
		}
		in.close();
		return	bytes.toByteArray();
	}

	// A NAME QUERY REQUEST (broadcast, recursion desired) for the name with the suffix 0x00.
	protected static byte[] query( String name, int id ) throws IOException
	{
		// The 50 bytes are a 12-byte header, the length byte 32 at offset 12, 32 letters at 13 to
		// 44, a zero terminator at 45, QUESTION_TYPE 0x0020 at 46 to 47 and QUESTION_CLASS 1 at 48
		// to 49.
		byte[]		packet = new byte[ 50 ];
		// The name is padded with spaces and cut to 15 bytes. The 16th byte, the suffix, is 0.
		byte[]		padded = ( name +"               " ).substring( 0, 15 ).getBytes( "ISO-8859-1" );
		packet[0] = (byte)( id >> 8 );
		packet[1] = (byte)id;
		// The top five bits of byte 2 stay zero, so R is 0 and OPCODE is 0, as the service
		// requires.
		packet[2] = 0x01;
		packet[3] = 0x10;
		// QDCOUNT is 1.
		packet[5] = 1;
		packet[12] = 32;
		for	( int i = 0; i < 16; i++ )
		{
			int		c = ( i < 15 ) ? padded[i] : 0;
			// Each half of a byte becomes a letter from 'A'. For example 'M' (0x4D) becomes 'E'
			// then 'N'.
			packet[13 + i*2] = (byte)( 'A' + ( c >> 4 ) );
			packet[14 + i*2] = (byte)( 'A' + ( c & 15 ) );
		}
		packet[47] = 0x20;
		packet[49] = 1;
		return	packet;
	}

	protected static byte[] ask( DatagramSocket socket, byte[] packet ) throws IOException
	{
		// A timeout on receive means no answer, and the reply is cut to its real length.
		socket.send( new DatagramPacket( packet, packet.length, InetAddress.getLoopbackAddress(), fNetBIOSNSPort ) );
		DatagramPacket	reply = new DatagramPacket( new byte[ 576 ], 576 );
		try
		{
			socket.receive( reply );
		}
		catch	( SocketTimeoutException e )
		{
			return	null;
		}
		return	Arrays.copyOf( reply.getData(), reply.getLength() );
	}
}

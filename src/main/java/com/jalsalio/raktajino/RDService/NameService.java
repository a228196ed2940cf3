package com.jalsalio.raktajino.RDService;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class NameService  extends  Thread
{
	protected int		fNetBIOSNSPort;
	protected String	fServiceName;

	protected static final int		kTimeToLive = 300000;


	NameService( int netBIOSNSPort, String serviceName )
	{
		fNetBIOSNSPort = netBIOSNSPort;
		fServiceName = serviceName;
	}

	public void run()
	{
		try
		{
			doNameService();
		}
		catch	( Exception e )
		{
			System.err.println( "Name service : " +e.getMessage() );
		}
	}

	protected void doNameService() throws IOException
	{
		// Bound on all addresses, so that the broadcast queries arrive.
		DatagramSocket	socket = new DatagramSocket( fNetBIOSNSPort );

		try
		{
			byte[]		buffer = new byte[ 576 ];
			for	( ; ; )
			{
				DatagramPacket	request = new DatagramPacket( buffer, buffer.length );
				socket.receive( request );

				byte[]		response = makeResponse( request );
				if	( response != null )
				{
					socket.send( new DatagramPacket( response, response.length, request.getSocketAddress() ) );
				}
			}
		}
		finally
		{
			socket.close();
		}
	}

	// Answers a NAME QUERY REQUEST for the service name (RFC 1002 4.2.12, 4.2.13); null for anything else.
	protected byte[] makeResponse( DatagramPacket request ) throws IOException
	{
		byte[]		data = request.getData();
		int			length = request.getLength();

		// The header, then a question name of 32 letters: a request (R = 0) of OPCODE 0 (query).
		if	( length < 12 + 1 + 32  ||  ( data[2] & 0xF8 ) != 0  ||  data[12] != 32 )
		{
			return	null;
		}

		// First-level decoding: two letters 'A'..'P' a byte.
		byte[]		name = new byte[ 16 ];
		for	( int i = 0; i < name.length; i++ )
		{
			int		hi = data[13 + i*2] - 'A';
			int		lo = data[14 + i*2] - 'A';
			if	( hi < 0  ||  hi > 15  ||  lo < 0  ||  lo > 15 )
			{
				return	null;
			}
			name[i] = (byte)( ( hi << 4 ) | lo );
		}

		// Skip the scope labels up to the zero length, then QUESTION_TYPE NB and QUESTION_CLASS IN.
		int		end = 12;
		while	( end < length  &&  data[end] != 0 )
		{
			end += ( data[end] & 0xFF ) + 1;
		}
		if	( end + 5 > length  ||  data[end+1] != 0  ||  data[end+2] != 0x20  ||  data[end+3] != 0  ||  data[end+4] != 1 )
		{
			return	null;
		}

		// The 16th byte is the suffix.
		String		queryName = new String( name, 0, 15, "ISO-8859-1" ).replaceFirst( " +$", "" );
		if	( !queryName.equalsIgnoreCase( fServiceName ) )
		{
			return	null;
		}

		// This host's address as the sender reaches it.
		DatagramSocket	route = new DatagramSocket();
		InetAddress		localAddr;
		try
		{
			route.connect( request.getSocketAddress() );
			localAddr = route.getLocalAddress();
		}
		finally
		{
			route.close();
		}

		System.out.println( "Name query : " +queryName+ " from " +request.getAddress().getHostAddress()+ ", answered " +localAddr.getHostAddress() );

		// POSITIVE NAME QUERY RESPONSE
		ByteArrayOutputStream	bytes = new ByteArrayOutputStream();
		DataOutputStream		out = new DataOutputStream( bytes );
		out.write( data, 0, 2 );				// NAME_TRN_ID
		out.writeShort( 0x8500 );				// R, OPCODE 0, AA, RD, RCODE 0
		out.writeShort( 0 );					// QDCOUNT
		out.writeShort( 1 );					// ANCOUNT
		out.writeShort( 0 );					// NSCOUNT
		out.writeShort( 0 );					// ARCOUNT
		out.write( data, 12, end + 5 - 12 );	// RR_NAME, RR_TYPE NB, RR_CLASS IN as they came
		out.writeInt( kTimeToLive );			// TTL
		out.writeShort( 6 );					// RDLENGTH
		out.writeShort( 0 );					// NB_FLAGS
		out.write( localAddr.getAddress() );	// NB_ADDRESS

		return	bytes.toByteArray();
	}

}

package com.belrito.clients.oci.bcct;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import org.junit.Test;

import com.belrito.clients.oci.util.Serializer;

/** The BCCT connector that 002's OCIClient uses, against a server that writes its packets in parts. */
public class BcctClientTest {

	// Without the delimiter check, and with the incoming delimiter read into the shared one, this
	// header was taken and "XXXX" went out in every later packet
	@Test
	public void aHeaderWithAnotherDelimiterIsRefused() throws Exception {
		ByteBuffer buffer = ByteBuffer.allocate(Packet.Header.HEADER_SERIALIZED_SIZE);
		// Only the delimiter differs from a valid header, and the rest is zero.
		buffer.put("XXXX".getBytes()).position(Packet.Header.HEADER_SERIALIZED_SIZE);
		assertNull(Packet.unserializeHeader(buffer));
		// A fresh packet must still carry BCCT, so the refused header left the shared delimiter
		// untouched.
		assertArrayEquals("BCCT".getBytes(), new Packet().header.delimiter);
	}

	// A header that comes in two reads, and a payload of several reads that another packet
	// follows at once, are each read as one packet
	@Test(timeout = 20000)
	public void readsPacketsThatTheStreamSplitsOrJoins() throws Exception {
		// A payload of about a megabyte takes several socket reads.
		String text = "<BelritoDocument>" + "x".repeat(1000000) + "</BelritoDocument>";
		ServerSocket listener = new ServerSocket(0);
		Thread server = new Thread(() -> {
			try (Socket socket = listener.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				OutputStream out = socket.getOutputStream();
				in.readFully(new byte[Packet.Header.HEADER_SERIALIZED_SIZE]);
				byte[] registered = bytes(new Packet(Packet.TYPE_PROT_REG_RESPONSE, BcctClient.PROTOCOL_OCI));
				// The registration reply comes in two parts with a pause, so the client's first
				// header read sees only 10 bytes.
				out.write(registered, 0, 10);
				out.flush();
				Thread.sleep(300);
				out.write(registered, 10, registered.length - 10);

				byte[] header = new byte[Packet.Header.HEADER_SERIALIZED_SIZE];
				in.readFully(header);
				// The header's last four bytes hold the payload length, which is skipped here.
				in.readFully(new byte[ByteBuffer.wrap(header).getInt(Packet.Header.HEADER_SERIALIZED_SIZE - 4)]);
				ByteArrayOutputStream replies = new ByteArrayOutputStream();
				// The response and a keep-alive go out in one write, so they can arrive joined in
				// one read.
				replies.write(bytes(new Packet(Packet.TYPE_RESPONSE, BcctClient.PROTOCOL_OCI, Serializer.serializeString(text))));
				replies.write(bytes(new Packet(Packet.TYPE_KEEP_ALIVE, BcctClient.PROTOCOL_OCI)));
				out.write(replies.toByteArray());
				while (in.read() >= 0);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();
		BcctClient client = new BcctClient(BcctClient.PROTOCOL_OCI);
		client.connect("localhost", listener.getLocalPort());
		assertEquals(text, client.sendMessage("<BelritoDocument/>", 10));
		client.disconnect();
		listener.close();
	}

	private static byte[] bytes(Packet packet) throws Exception {
		// A packet without a payload serializes to the header alone.
		int size = packet.payload == null ? 0 : packet.payload.remaining();
		ByteBuffer buffer = ByteBuffer.allocate(Packet.Header.HEADER_SERIALIZED_SIZE + size);
		packet.serialize(buffer);
		return buffer.array();
	}
}

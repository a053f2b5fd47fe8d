/*
 * Stand-in for the NAS (a BRAS/ESR router), which is a device and is not part of this project.
 * It answers RADIUS Dynamic Authorization on a UDP port of this machine: each CoA-Request or
 * Disconnect-Request whose authenticator matches its secret gets CoA-ACK / Disconnect-ACK, any
 * other gets the NAK, and it prints every request it received with its attributes.
 *
 * Run: java -cp <tinyradius and commons-logging jars> stubs/NasStandIn.java [port] [secret]
 */

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.StringJoiner;
import org.tinyradius.attribute.RadiusAttribute;
import org.tinyradius.attribute.VendorSpecificAttribute;
import org.tinyradius.packet.RadiusPacket;

public class NasStandIn {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 3799;
        String secret = args.length > 1 ? args[1] : "testing123";
        try (DatagramSocket socket = new DatagramSocket(port, InetAddress.getLoopbackAddress())) {
            System.out.println("NAS stand-in listening on " + socket.getLocalSocketAddress());
            byte[] buffer = new byte[RadiusPacket.MAX_PACKET_LENGTH];
            while (true) {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                socket.receive(in);
                byte[] data = Arrays.copyOf(in.getData(), in.getLength());
                RadiusPacket request = RadiusPacket.decodeRequestPacket(new ByteArrayInputStream(data), secret);
                boolean verified = verify(data, secret);
                boolean disconnect = request.getPacketType() == RadiusPacket.DISCONNECT_REQUEST;
                int answerType = disconnect
                        ? (verified ? RadiusPacket.DISCONNECT_ACK : RadiusPacket.DISCONNECT_NAK)
                        : (verified ? RadiusPacket.COA_ACK : RadiusPacket.COA_NAK);
                RadiusPacket answer = new RadiusPacket(answerType, request.getPacketIdentifier());
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                answer.encodeResponsePacket(out, secret, request);
                socket.send(new DatagramPacket(out.toByteArray(), out.size(), in.getSocketAddress()));
                System.out.println(request.getPacketTypeName() + " from " + in.getSocketAddress() + " "
                        + describe(request) + " -> " + answer.getPacketTypeName());
            }
        }
    }

    /**
     * RFC 5176: the request authenticator is MD5 of the packet with a zero authenticator, then the secret.
     */
    private static boolean verify(byte[] data, String secret) throws Exception {
        byte[] zeroed = data.clone();
        Arrays.fill(zeroed, 4, 20, (byte) 0);
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        md5.update(zeroed);
        md5.update(secret.getBytes(StandardCharsets.UTF_8));
        return Arrays.equals(md5.digest(), Arrays.copyOfRange(data, 4, 20));
    }

    private static String describe(RadiusPacket packet) {
        StringJoiner attributes = new StringJoiner("; ", "[", "]");
        for (Object o : packet.getAttributes()) {
            RadiusAttribute attribute = (RadiusAttribute) o;
            if (attribute instanceof VendorSpecificAttribute) {
                VendorSpecificAttribute vsa = (VendorSpecificAttribute) attribute;
                for (Object s : vsa.getSubAttributes()) {
                    RadiusAttribute sub = (RadiusAttribute) s;
                    attributes.add("Vendor-" + vsa.getChildVendorId() + "-" + sub.getAttributeType() + "="
                            + new String(sub.getAttributeData(), StandardCharsets.UTF_8));
                }
            } else {
                String name = attribute.getAttributeTypeObject() != null
                        ? attribute.getAttributeTypeObject().getName() : "Attr-" + attribute.getAttributeType();
                attributes.add(name + "=" + attribute.getAttributeValue());
            }
        }
        return attributes.toString();
    }
}

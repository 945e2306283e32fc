package unnamed;

public final class ReceivedPacket {
    public byte [] packet;         // A received UDP or TCP packet
    public String sourceAddress;

    public ReceivedPacket(byte [] packet, String senderIp){
        this.packet = packet;
        sourceAddress = senderIp;
    }

} // End of class ReceivedPacket

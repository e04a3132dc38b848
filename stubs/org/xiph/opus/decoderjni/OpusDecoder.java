// Stand-in for the native Opus decoder of the openplayer library, in pure Java: Ogg packets through
// org.xiph.ogg.OggPackets, Opus packets through Concentus, PCM to the player's feed.
package org.xiph.opus.decoderjni;

import com.fenvitor.android.openplayer.ImplDecodeFeed;
import com.jcraft.jogg.Packet;

import org.xiph.ogg.OggPackets;

public class OpusDecoder {
    /** Ogg Opus always decodes at 48 kHz. */
    private static final int RATE = 48000;
    /** The longest Opus packet: 120 ms. */
    private static final int MAX_FRAME = 5760;

    /** Nothing to load here. */
    public static int initJni(int debug) {
        return 0;
    }

    /**
     * Decodes the feed's clip into the feed. Returns 0 when done or stopped, -1 for an invalid
     * header, -2 for a decode error.
     */
    public static int readDecodeWriteLoop(ImplDecodeFeed feed) {
        OggPackets ogg = new OggPackets(feed);
        io.github.jaredmdobson.concentus.OpusDecoder decoder = null;
        byte[] pcm = null;
        int channels = 0;
        int packets = 0;
        int skip = 0;
        long decoded = 0;
        try {
            Packet packet;
            while ((packet = ogg.next()) != null) {
                byte[] b = packet.packet_base;
                int p = packet.packet;
                if (packets == 0) {
                    // OpusHead: channels, pre-skip, output gain
                    if (packet.bytes < 19 || !new String(b, p, 8, "US-ASCII").equals("OpusHead"))
                        return -1;
                    channels = b[p + 9] & 0xff;
                    if (channels < 1 || channels > 2)
                        return -1;
                    skip = (b[p + 10] & 0xff) | (b[p + 11] & 0xff) << 8;
                    decoder = new io.github.jaredmdobson.concentus.OpusDecoder(RATE, channels);
                    decoder.setGain((short) ((b[p + 16] & 0xff) | (b[p + 17] & 0xff) << 8));
                    pcm = new byte[MAX_FRAME * channels * 2];
                    if (!feed.start(RATE, channels))
                        return 0;
                } else if (packets > 1) {
                    // The second packet is OpusTags.
                    int n = decoder.decode(b, p, packet.bytes, pcm, 0, MAX_FRAME, false);
                    // The last page's granule position ends the clip.
                    if (packet.e_o_s != 0 && packet.granulepos >= 0)
                        n = (int) Math.max(0, Math.min(n, packet.granulepos - decoded));
                    decoded += n;
                    int from = Math.min(skip, n);
                    skip -= from;
                    if (!feed.write(pcm, from * channels * 2, (n - from) * channels * 2))
                        return 0;
                }
                packets++;
            }
            return packets > 0 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            feed.stop();
        }
    }
}

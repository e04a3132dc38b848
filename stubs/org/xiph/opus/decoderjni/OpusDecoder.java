// Stand-in for the native Opus decoder of the openplayer library, in pure Java: Ogg pages through
// jorbis' com.jcraft.jogg, Opus packets through Concentus, PCM to the player's feed.
package org.xiph.opus.decoderjni;

import com.fenvitor.android.openplayer.ImplDecodeFeed;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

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
        SyncState sync = new SyncState();
        StreamState stream = null;
        Page page = new Page();
        Packet packet = new Packet();
        io.github.jaredmdobson.concentus.OpusDecoder decoder = null;
        byte[] pcm = null;
        int channels = 0;
        int packets = 0;
        int skip = 0;
        long decoded = 0;
        try {
            while (true) {
                int r = sync.pageout(page);
                if (r == 0) {
                    int at = sync.buffer(4096);
                    int n = feed.read(sync.data, at, 4096);
                    if (n < 0)
                        break;
                    sync.wrote(n);
                    continue;
                }
                if (r < 0)
                    continue;
                if (stream == null) {
                    stream = new StreamState();
                    stream.init(page.serialno());
                }
                // Pages of another stream are refused here.
                stream.pagein(page);
                while (stream.packetout(packet) == 1) {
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
                if (page.eos() != 0)
                    break;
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

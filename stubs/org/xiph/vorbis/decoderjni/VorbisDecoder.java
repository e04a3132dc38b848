// Stand-in for the native Vorbis decoder of the openplayer library, in pure Java: Ogg packets through
// org.xiph.ogg.OggPackets, Vorbis packets through jorbis' com.jcraft.jorbis, PCM to the player's feed.
package org.xiph.vorbis.decoderjni;

import com.fenvitor.android.openplayer.ImplDecodeFeed;
import com.jcraft.jogg.Packet;
import com.jcraft.jorbis.Block;
import com.jcraft.jorbis.Comment;
import com.jcraft.jorbis.DspState;
import com.jcraft.jorbis.Info;

import org.xiph.ogg.OggPackets;

public class VorbisDecoder {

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
        Info info = new Info();
        Comment comment = new Comment();
        DspState dsp = new DspState();
        Block block = null;
        float[][][] out = new float[1][][];
        int[] index = null;
        byte[] pcm = new byte[0];
        int packets = 0;
        info.init();
        comment.init();
        try {
            Packet packet;
            while ((packet = ogg.next()) != null) {
                if (packets < 3) {
                    // Identification, comment and setup headers
                    if (info.synthesis_headerin(comment, packet) < 0)
                        return -1;
                    if (packets == 2) {
                        if (info.channels > 2)
                            return -1;
                        dsp.synthesis_init(info);
                        block = new Block(dsp);
                        index = new int[info.channels];
                        if (!feed.start(info.rate, info.channels))
                            return 0;
                    }
                } else {
                    if (block.synthesis(packet) == 0)
                        dsp.synthesis_blockin(block);
                    int n;
                    while ((n = dsp.synthesis_pcmout(out, index)) > 0) {
                        int len = n * info.channels * 2;
                        if (pcm.length < len)
                            pcm = new byte[len];
                        // Interleaved 16-bit little-endian
                        for (int c = 0; c < info.channels; c++) {
                            float[] ch = out[0][c];
                            for (int i = 0, at = c * 2; i < n; i++, at += info.channels * 2) {
                                int v = Math.max(-32768, Math.min(32767, (int) (ch[index[c] + i] * 32767)));
                                pcm[at] = (byte) v;
                                pcm[at + 1] = (byte) (v >> 8);
                            }
                        }
                        dsp.synthesis_read(n);
                        if (!feed.write(pcm, 0, len))
                            return 0;
                    }
                }
                packets++;
            }
            return packets >= 3 ? 0 : -1;
        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        } finally {
            feed.stop();
        }
    }
}

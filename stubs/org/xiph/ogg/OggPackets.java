// Part of the pure-Java stand-ins for the native decoders (OpusDecoder, VorbisDecoder): reads the
// packets of the feed's Ogg clip through jorbis' com.jcraft.jogg.
package org.xiph.ogg;

import com.fenvitor.android.openplayer.ImplDecodeFeed;
import com.jcraft.jogg.Packet;
import com.jcraft.jogg.Page;
import com.jcraft.jogg.StreamState;
import com.jcraft.jogg.SyncState;

public class OggPackets {
    private final ImplDecodeFeed feed;
    private final SyncState sync = new SyncState();
    private final Page page = new Page();
    private final Packet packet = new Packet();
    private StreamState stream;
    private boolean lastPage;

    public OggPackets(ImplDecodeFeed feed) {
        this.feed = feed;
    }

    /**
     * The next packet of the clip's first stream; null after its last page, at the end of the
     * clip or once the feed is stopped. Pages of another stream are refused.
     */
    public Packet next() {
        while (true) {
            if (stream != null && stream.packetout(packet) == 1)
                return packet;
            if (lastPage)
                return null;
            int r = sync.pageout(page);
            if (r == 0) {
                int at = sync.buffer(4096);
                int n = feed.read(sync.data, at, 4096);
                if (n < 0)
                    return null;
                sync.wrote(n);
                continue;
            }
            if (r < 0)
                continue;
            if (stream == null) {
                stream = new StreamState();
                stream.init(page.serialno());
            }
            stream.pagein(page);
            lastPage = page.eos() != 0;
        }
    }
}

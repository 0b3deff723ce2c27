package com.talbevan.android.meetserver;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

// Falls back to reading a byte when the wrapped stream's skip makes no progress.
public class SkipperInputStream extends FilterInputStream {
    public SkipperInputStream(final InputStream in) {
        super(in);
    }

    @Override
    public long skip(long n) throws IOException {
        long totalSkipped = 0;
        while (totalSkipped < n) {
            long skipped = in.skip(n - totalSkipped);
            // A zero skip need not mean end of stream; reading one byte makes progress and detects
            // the end.
            if (skipped == 0) {
                if (read() < 0) {
                    break;
                }
                skipped = 1;
            }
            totalSkipped += skipped;
        }
        // Less than n only at end of stream; n of 0 or less returns 0.
        return totalSkipped;
    }
}

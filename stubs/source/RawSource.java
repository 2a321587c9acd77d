// Stand-in for AUSBC's IAudioStrategy: a raw audio source read in a loop.
package source;

import com.jiangdg.ausbc.encode.bean.RawData;

public interface RawSource {
    void initialize();

    void start();

    RawData read();

    void stop();

    void release();
}

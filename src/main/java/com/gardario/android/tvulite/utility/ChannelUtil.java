package com.gardario.android.tvulite.utility;

public class ChannelUtil
{
    /**
     * Maps a quality score to 0-5 signal bars: 90+ gives 5, 75-89 gives 4, e.g. 60 gives 2, and
     * below 5 gives none.
     */
    public static int toSignal(int qc)
    {
        int nSignal = 0;
        if (90 <= qc)
        {
            nSignal = 5;
        } else if (75 <= qc)
        {
            nSignal = 4;
        } else if (65 <= qc)
        {
            nSignal = 3;
        } else if (50 <= qc)
        {
            nSignal = 2;
        } else if (5 <= qc)
        {
            nSignal = 1;
        }
        return nSignal;

    }
}

/*
 * Runs one job on a thread over two fields of downloader.Y, b and h. Each field that k.a accepts
 * is passed to c.a, with the job id and one of two decoded keys, and the results are stored in l
 * and m. If r.a flags either l or m, the job reports 1014. Otherwise it reports resultCode and
 * calls g.access$5100.
 */
package cn.jpush.android.a;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

final class i extends Thread
{
    /**
     * Two strings decoded once at class load; index 0 pairs with field b and index 1 with field h
     * in run.
     */
    private static final String decodedKeys[];
    final g downloader;
    final Context context;
    final int resultCode;
    final g job;

    static
    {
        // each character is XORed with a rolling five-value key
        String encoded[] = {"", ""};
        String decoded[] = new String[2];
        for(int n = 0; n < encoded.length; n++)
        {
            char chars[] = encoded[n].toCharArray();
            int index = 0;
            do
            {
                int key;
                switch(index % 5)
                {
                case 0:
                    key = 16;
                    break;

                case 1:
                    key = 46;
                    break;

                case 2:
                    key = 73;
                    break;

                case 3:
                    key = 35;
                    break;

                default:
                    key = 3;
                    break;
                }
                chars[index] = (char)(key ^ chars[index]);
                index++;
            } while(chars.length > index);
            decoded[n] = (new String(chars)).intern();
        }
        decodedKeys = decoded;
    }

    i(g downloadjob, Context context1, int code, g downloadjob1)
    {
        super();
        downloader = downloadjob;
        context = context1;
        resultCode = code;
        job = downloadjob1;
    }

    @Override
    public final void run()
    {
        // l and m are only reassigned when k.a accepts their source field; otherwise any earlier
        // value stays and is still checked below.
        if(k.a(downloader.Y.b))
            downloader.Y.l = c.a(downloader.Y.b, downloader.c, decodedKeys[0], context);
        if(k.a(downloader.Y.h))
            downloader.Y.m = c.a(downloader.Y.h, downloader.c, decodedKeys[1], context);
        // One bad result is enough to fail the whole job, even when the other field was processed.
        if(cn.jpush.android.c.r.a(downloader.Y.l) || cn.jpush.android.c.r.a(downloader.Y.m))
        {
            ServiceInterface.a(downloader.c, 1014, context);
            return;
        } else
        {
            ServiceInterface.a(downloader.c, resultCode, context);
            // Unlike the sibling thread in h, the fields here are read from downloader, and job is
            // only forwarded.
            g.access$5100(downloader, job, context);
            return;
        }
    }

}

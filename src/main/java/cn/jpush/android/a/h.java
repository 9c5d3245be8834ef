/*
 * Runs one job on its own thread: it checks the job's address, then either reports the result
 * right away or fetches text from that address. Up to four fetches are tried. A fetched text then
 * goes through c.a and is written to a per-job file. Failures report code 1014, and an address
 * rejected by k.a reports 996. Success stores the prefixed file path in job.Y.n, reports
 * resultCode and hands both g objects to g.access$5100. All reads and writes of job state go
 * through job, while downloader is only passed on to access$5100.
 */
package cn.jpush.android.a;

import android.content.Context;

import cn.jpush.android.service.ServiceInterface;

final class h extends Thread
{
    /**
     * Built once in the static block below and put in front of the saved file path when the job
     * succeeds.
     */
    private static final String prefix;
    final g downloader;
    final g job;
    final Context context;
    /**
     * Code reported on success; failures use the fixed codes in run instead.
     */
    final int resultCode;

    static 
    {
        // each character is XORed with a rolling five-value key
        char chars[] = "".toCharArray();
        int index = 0;
        do
        {
            int key;
            switch(index % 5)
            {
            case 0:
                key = 92;
                break;

            case 1:
                key = 104;
                break;

            case 2:
                key = 42;
                break;

            case 3:
                key = 116;
                break;

            default:
                key = 75;
                break;
            }
            chars[index] = (char)(key ^ chars[index]);
            index++;
        } while(chars.length > index);
        // Interned so that every instance shares one canonical copy of the prefix.
        prefix = (new String(chars)).intern();
    }

    h(g downloadjob, g downloadjob1, Context context1, int i)
    {
        super();
        downloader = downloadjob;
        job = downloadjob1;
        context = context1;
        resultCode = i;
    }

    @Override
    public final void run()
    {
        String url = job.Y.j;
        String jobId = job.c;
        // An address rejected by k.a ends the job at once with code 996, before any fetch or file
        // work.
        if(!k.a(url))
        {
            ServiceInterface.a(job.c, 996, context);
            return;
        }
        // When this flag is false, nothing is fetched and the job is reported as successful
        // straight away.
        if(!job.Y.i)
        {
            ServiceInterface.a(jobId, resultCode, context);
            g.access$5100(downloader, job, context);
            return;
        }
        String content = null;
        boolean fetched = false;
        // up to four fetch attempts
        for(int attempt = 0; attempt < 4; attempt++)
        {
            content = cn.jpush.android.c.h.a(url, 5, 5000L);
            // An attempt counts as good when cn.jpush.android.c.h.a returns false for the content,
            // so the loop stops at the first such result.
            if(!cn.jpush.android.c.h.a(content))
            {
                fetched = true;
                break;
            }
        }
        // After four bad attempts, code 1014 and code 1021 are both reported; the 1021 report also
        // carries the value c.a.b computes from the address.
        if(!fetched)
        {
            ServiceInterface.a(jobId, 1014, context);
            ServiceInterface.a(jobId, 1021, cn.jpush.android.c.a.b(context, url), context);
            cn.jpush.android.c.l.b();
            return;
        }
        String baseUrl = url.substring(0, 1 + url.lastIndexOf(""));
        // If c.a returns false the job fails with 1014, and l.b runs here as it does on the fetch
        // failure path.
        if(!c.a(job.Y.k, context, baseUrl, jobId))
        {
            cn.jpush.android.c.l.b();
            ServiceInterface.a(jobId, 1014, context);
            return;
        }
        // The file name is the job id, placed after whatever directory string e.a returns for that
        // id.
        String filePath = cn.jpush.android.c.e.a(context, jobId) + jobId;
        if(cn.jpush.android.c.f.a(filePath, content, context))
        {
            // n is set before the success report and the access$5100 call, so both see the stored
            // path.
            job.Y.n = (new StringBuilder(String.valueOf(prefix))).append(filePath).toString();
            ServiceInterface.a(jobId, resultCode, context);
            g.access$5100(downloader, job, context);
            return;
        }
        // Reached only when the file write returns false.
        ServiceInterface.a(jobId, 1014, context);
    }

}

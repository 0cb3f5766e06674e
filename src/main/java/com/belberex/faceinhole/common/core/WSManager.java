/*
 * Sends requests to the scenarios web service on a fixed pool of 8 worker threads. Each do* method
 * takes an idle WSTask if one is queued, or creates one, fills it with method, request code, URL,
 * optional JSON body and listener through setEntry, and hands it to the executor. Requests beyond
 * 8 wait in an unbounded queue. Results come back through WSServerListener.ServerEvent with the
 * task's QueueEntry. The singleton is created in a static block, so instance() never returns null.
 */
package com.belberex.faceinhole.common.core;

import com.google.gson.Gson;
import com.belberex.faceinhole.common.model.ScenarioBrowse;

import java.util.HashMap;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("UnusedDeclaration")
public class WSManager
{
    /**
     * Status strings for reporting the outcome of a request.
     */
    public static final String ERROR = "ERROR";
    public static final String NORESULTS = "NORESULTS";
    public static final String TIMEOUT = "TIMEOUT";
    public static final String OK = "OK";

    /**
     * HTTP method codes passed to WSTask.setEntry.
     */
    public static final int METHOD_GET = 1;
    public static final int METHOD_POST = 2;
    public static final int METHOD_PUT = 3;
    public static final int METHOD_DELETE = 4;
    public static final int METHOD_HEAD = 5;

    public static final String PLATFORM = "ANDROID";

    private static WSManager instance = null;
    /**
     * Read once when the class loads; the pool size below is fixed at 8 and does not use it.
     */
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private final BlockingQueue<Runnable> workQueue;
    private final Queue<WSTask> idleTasks;
    private final ThreadPoolExecutor executor;
    /**
     * Unit of the pool's 1-unit keep-alive. With core and maximum both 8, idle core threads are
     * kept.
     */
    private static final TimeUnit timeUnit = TimeUnit.SECONDS;

    static
    {
        instance = new WSManager();
    }

    //BROWSE SCENARIOS
    public static int WS_BROWSE_SCENARIOS = 256;

    //GET SCENARIO
    public static int WS_GET_SCENARIO = 257;

    //GET RANDOM SCENARIOS
    public static int WS_GET_RANDOM = 258;

    //FLAG SCENARIO
    public static int WS_FLAG_SCENARIO = 259;

    //SCENARIO WAS VIEW
    public static int WS_COUNT_VIEW = 260;

    //UPLOAD SCENARIO
    public static int WS_UPLOAD_SCENARIO = 261;

    public static String S = "";

    // Base address of the web service
    public static String BASE = "https://scenarios-api.example/v1";

    public static String DEVICE = "";
    public static String LANG = "en";

    public static WSManager instance()
    {
        return instance;
    }

    private WSManager()
    {
        workQueue = new LinkedBlockingQueue<Runnable>();
        idleTasks = new LinkedBlockingQueue<WSTask>();
        // 8 core and 8 maximum threads over an unbounded queue: at most 8 requests run at once,
        // and extra ones queue instead of being rejected.
        executor = new ThreadPoolExecutor(8, 8, 1, timeUnit, workQueue);
    }

    /**
     * Interrupts the thread recorded on each task still sitting in the work queue. Tasks whose
     * thread field is null are skipped. The tasks stay in the queue afterwards.
     */
    public static void cancelAll()
    {

        // taking all of the currently queued requests
        WSTask[] taskArray = WSManager.instance().workQueue.toArray(new WSTask[0]);

        int taskArraylen = taskArray.length;

        // synchronize on the manager
        synchronized (WSManager.instance())
        {
            // iterate over the array of tasks
            for (int i = 0; i < taskArraylen; i++)
            {
                // try to get the thread that executes the current Task
                // note that, since the array of tasks is a copy of the reqs queue,
                // it will have the same order of that queue.
                Thread thread = taskArray[i].thread;
                if (thread != null)
                {
                    thread.interrupt();
                }
            }
        }
    }

    /**
     * Builds a JSON POST body from the browse filters.
     */
    public static void doBrowseScenarios(WSServerListener listener, ScenarioBrowse commands)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }
        String url = BASE + "/scenarios/browse";

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("mobile", commands.mobile);
        map.put("safe", commands.safe);
        // cat 0, holes 100, an empty list or a first skin value of 200, and a first gender value
        // of 300 leave that filter out. With cat 0, holes 100, both lists empty and empty texts,
        // the body holds only mobile, safe, page, rows, order and order_direction.
        if (commands.cat != 0)
        {
            map.put("category", commands.cat);
        }
        if (commands.holes != 100)
        {
            map.put("holes", commands.holes);
        }
        if (commands.skin.size() > 0 && commands.skin.get(0) != 200)
        {
            map.put("skin", commands.skin);
        }
        if (commands.gender.size() > 0 && commands.gender.get(0) != 300)
        {
            map.put("gender", commands.gender);
        }
        // search and nickname must be non-null; equals is called on them directly.
        if (!commands.search.equals(""))
        {
            map.put("query", commands.search);
        }
        if (!commands.nickname.equals(""))
        {
            map.put("nick", commands.nickname);
        }
        map.put("page", commands.page);
        map.put("rows", commands.rows);
        // Sort field and direction are always sent as 2, whatever the caller passes.
        map.put("order", 2);
        map.put("order_direction", 2);

        Gson gson = new Gson();
        String json = gson.toJson(map);
        task.setEntry(METHOD_POST, WS_BROWSE_SCENARIOS, url, json, false, null, listener);
        WSManager.instance().executor.execute(task);
    }

    public static void doGetScenario(WSServerListener listener, String scenarioID)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }

        // scenarioID is appended to the path as given, without encoding.
        String url = BASE + "/scenario/" + scenarioID;

        HashMap<String, Object> map = new HashMap<String, Object>();

        task.setEntry(METHOD_GET, WS_GET_SCENARIO, url, null, false, null, listener);
        WSManager.instance().executor.execute(task);
    }

    /**
     * POST with no body; the filename forms the last path segment.
     */
    public static void doCountView(WSServerListener listener, String filename)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }
        String url = BASE + "/scenarios/countview/" + filename;

        task.setEntry(METHOD_POST, WS_COUNT_VIEW, url, null, false, null, listener);
        WSManager.instance().executor.execute(task);
    }

    public static void doFlagScenario(WSServerListener listener, String email, String reason, String description, String filename, int flag)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }
        String url = BASE + "/scenarios/flag";

        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("user_email", email);
        map.put("flag_reason", reason);
        map.put("flag_description", description);
        map.put("filename", filename);
        map.put("flag_reason_number", flag);

        Gson gson = new Gson();
        String json = gson.toJson(map);
        task.setEntry(METHOD_POST, WS_FLAG_SCENARIO, url, json, false, null, listener);
        WSManager.instance().executor.execute(task);
    }

    public static void doGetRandomScenarios(WSServerListener listener)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }
        String url = BASE + "/scenarios/random";

        task.setEntry(METHOD_GET, WS_GET_RANDOM, url, null, false, null, listener);
        WSManager.instance().executor.execute(task);
    }

    /**
     * The caller's map is serialized to JSON as is and posted as the body.
     */
    public static void doUploadScenario(WSServerListener listener, HashMap<String, Object> scenario)
    {
        WSTask task = WSManager.instance().idleTasks.poll();
        if (task == null)
        {
            task = new WSTask();
        }
        String url = BASE + "/scenario";

        Gson gson = new Gson();
        String json = gson.toJson(scenario);
        task.setEntry(METHOD_POST, WS_UPLOAD_SCENARIO, url, json, false, null, listener);
        WSManager.instance().executor.execute(task);
    }


    public interface WSServerListener
    {
        void ServerEvent(WSTask.QueueEntry entry);
    }
}

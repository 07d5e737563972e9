/*
 * Loads the agent's trigger configuration and turns it into trigger events with their action
 * lists. initializeInt polls Agent.getConfig until a non-zero session id arrives. readConfig then
 * picks that session's element, passes its "triggers" child to TriggerSetup, builds events through
 * readEvents and readActions, and calls TriggerHub.finishLoading. The static initialized flag
 * guards the load: updateConfig clears it and the hub, so a reload starts with a fresh triggers
 * list, which setGroupEnabled later walks. executeActions runs an action list in order.
 */
package com.zendeno.agent.triggers;

import com.zendeno.agent.Agent;
import com.zendeno.agent.ElementUtils;
import com.zendeno.agent.triggers.A.ConfigElement;
import com.zendeno.agent.triggers.B.Action;
import com.zendeno.agent.triggers.B.AddBookmarkAction;
import com.zendeno.agent.triggers.B.PrintMethodInvocationAction;
import com.zendeno.agent.triggers.B.SleepAction;
import com.zendeno.agent.triggers.B.StartCallTracerAction;
import com.zendeno.agent.triggers.B.StartRecordingAction;
import com.zendeno.agent.triggers.B.StopCallTracerAction;
import com.zendeno.agent.triggers.B.StartMonitorRecordingAction;
import com.zendeno.agent.triggers.B.StopMonitorRecordingAction;
import com.zendeno.agent.triggers.B.PrintMessageAction;
import com.zendeno.agent.triggers.B.HprofHeapdumpAction;
import com.zendeno.agent.triggers.B.SaveSnapshotAction;
import com.zendeno.agent.triggers.B.TriggerHeapdumpAction;
import com.zendeno.agent.triggers.B.TriggerThreadDumpAction;
import com.zendeno.agent.triggers.B.InvokeInterceptorAction;
import com.zendeno.agent.triggers.B.StopRecordingAction;
import com.zendeno.agent.triggers.B.OverrideThreadStatusAction;
import com.zendeno.agent.triggers.B.WaitForFinishAction;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class TriggerManager
{
    /**
     * Set on the first load attempt even if that load fails, so later initialize calls do nothing
     * until updateConfig clears it.
     */
    private static boolean initialized;
    /**
     * Events from the current load; null until the first load, then replaced by a new list on each
     * reload.
     */
    private static List triggers;

    public static boolean globalEnabled = true;

    /**
     * The flag reset must come before initializeInt, which would otherwise return null without
     * reading anything. Returns the new session element, or null if loading fails.
     */
    public static synchronized ConfigElement updateConfig()
    {
        initialized = false;

        TriggerHub.getInstance().clear();

        return initializeInt();
    }

    public static void initialize()
    {
        initializeInt();
    }

    /**
     * Synchronized so that only one caller since the last reset builds the list and reads the
     * config; every other caller gets null at once.
     */
    private static synchronized ConfigElement initializeInt()
    {
        if (!initialized) {
            initialized = true;

            triggers = new ArrayList();
        }
        else {
            return null;
        }

        int sessionId = 0;
        Object[] out = new Object[2];

        // A session id of 0 means no config yet, so the loop sleeps 50 ms and asks again, with no
        // upper bound on the wait. Once an id arrives every path returns. Slot 0 of out holds the
        // config file path as bytes or null, and slot 1 holds the default config text.
        while (sessionId == 0) {
            sessionId = Agent.getConfig(out);
            if (sessionId == 0)   // config not available yet - retry
            {
                try {Thread.sleep(50);} catch (InterruptedException e) { }
                continue;
            }

            try {
                String configFile = out[0] == null ? null : new String((byte[]) out[0]);
                return readConfig(sessionId, configFile, (String) out[1]);
            }
            catch (Exception e)
            {
                // Any failure, including an IOException from readEvents, is printed and yields
                // null while initialized stays true.
                e.printStackTrace();
            }

            return null;
        }

        return null;    // can't happen
    }

    /**
     * Switches every trigger whose group id equals groupId; if none matches, nothing changes and
     * IllegalArgumentException is thrown. Walks the list from the last load.
     */
    public static void setGroupEnabled(boolean enabled, String groupId)
    {
        boolean found = false;

        for (Iterator it = triggers.iterator(); it.hasNext();) {
            TriggerEvent trigger = (TriggerEvent)it.next();
            if (trigger.getGroupId().equals(groupId)) {
                trigger.setEnabled(enabled);
                found = true;
            }
        }

        if (!found) {
            throw new IllegalArgumentException("No trigger with group ID " + groupId + " was found.");
        }
    }

    /**
     * A missing session becomes a warning and null before TriggerSetup or the hub is touched.
     * Setup is configured before events are built, and finishLoading runs only after all of them
     * exist.
     */
    private static ConfigElement readConfig(int sessionId, String configFile, String configData) throws IOException
    {
        ConfigElement sessionElement;
        ConfigElement triggerElement;

        try {
            sessionElement = getSessionElement(sessionId, configFile, configData);
            triggerElement = ElementUtils.getChild(sessionElement, "triggers");
        }
        catch (IOException ex) {
            System.err.println("ZendeNo> Warning: " + ex.getMessage());
            System.err.println("ZendeNo> Please open and save the config file with ZendeNo's UI");
            return null;
        }

        TriggerSetup.configure(triggerElement);
        readEvents(triggerElement.getChildren());
        TriggerHub.getInstance().finishLoading();

        return sessionElement;
    }

    /**
     * The "actions" child of each event is parsed before the type picks the event class, and "oom"
     * events are built without those actions. Other types go to TriggerEventFactory; a null result
     * is reported and skipped, so the remaining events still load.
     */
    private static void readEvents(Vector eventElements) throws IOException
    {
        for (int i = 0; i < eventElements.size(); i++) {
            ConfigElement eventElement = (ConfigElement)eventElements.get(i);
            ConfigElement actionsElement = ElementUtils.getChild(eventElement, "actions");
            List actions = readActions(actionsElement.getChildren());
            String eventType = eventElement.getType();

            TriggerEvent event;
            if (eventType.equals("methodInvocation")) {
                event = TriggerHub.getInstance().createMethodInvocationEvent(eventElement, actions);
            }
            else if (eventType.equals("timer")) {
                event = new TimerEvent(eventElement, actions);
            }
            else if (eventType.equals("oom")) {
                event = new OomEvent(eventElement);
            }
            else if (eventType.equals("jvmStart")) {
                event = new JvmStartEvent(eventElement, actions);
            }
            else if (eventType.equals("jvmStop")) {
                event = new JvmStopEvent(eventElement, actions);
            }
            else {
                event = TriggerEventFactory.create(eventElement, actions);
            }

            if (event == null) {
                System.err.println("ZendeNo> unknown trigger event " + eventType);
            }
            else {
                triggers.add(event);
            }
        }
    }

    /**
     * Actions that follow a sleep are nested in it instead of the top-level list, until a
     * waitForFinish ends the grouping; chained actions stay top-level. Example: sleep,
     * printMessage, waitForFinish, addBookmark yields sleep(printMessage), waitForFinish,
     * addBookmark. A later unchained sleep nests in the current one and then collects what
     * follows. Unknown types are dropped without ending a group.
     */
    private static List readActions(Vector actionElements)
    {
        List actions = new ArrayList();
        SleepAction currentSleepAction = null;
        for (int i = 0; i < actionElements.size(); i++) {
            Action action = readAction((ConfigElement)actionElements.get(i));
            if (action == null) {
                continue;
            }

            // Cleared before placement so the waitForFinish itself lands in the top-level list.
            if (action instanceof WaitForFinishAction) {
                currentSleepAction = null;
            }

            if (currentSleepAction != null && !action.isChained()) {
                currentSleepAction.addNested(action);
            }
            else {
                actions.add(action);
            }

            if (action instanceof SleepAction) {
                currentSleepAction = (SleepAction)action;
            }
        }
        return actions;
    }

    /**
     * An unrecognized type returns null, which readActions skips without a message.
     */
    private static Action readAction(ConfigElement actionElement)
    {
        String actionType = actionElement.getType();

        if (actionType.equals("invokeInterceptor")) {
            return new InvokeInterceptorAction(actionElement);
        }
        else if (actionType.equals("printMessage")) {
            return new PrintMessageAction(actionElement);
        }
        else if (actionType.equals("printMethodInvocation")) {
            return new PrintMethodInvocationAction(actionElement);
        }
        else if (actionType.equals("sleep")) {
            return new SleepAction(actionElement);
        }
        else if (actionType.equals("waitForFinish")) {
            return new WaitForFinishAction();
        }
        else if (actionType.equals("overrideThreadStatus")) {
            return new OverrideThreadStatusAction(actionElement);
        }
        else if (actionType.equals("addBookmark")) {
            return new AddBookmarkAction(actionElement);
        }
        else if (actionType.equals("hprofHeapdump")) {
            return new HprofHeapdumpAction(actionElement);
        }
        else if (actionType.equals("saveSnapshot")) {
            return new SaveSnapshotAction(actionElement);
        }
        else if (actionType.equals("triggerHeapdump")) {
            return new TriggerHeapdumpAction(actionElement);
        }
        else if (actionType.equals("triggerThreadDump")) {
            return new TriggerThreadDumpAction();
        }
        else if (actionType.equals("startRecording")) {
            return new StartRecordingAction(actionElement);
        }
        else if (actionType.equals("stopRecording")) {
            return new StopRecordingAction(actionElement);
        }
        else if (actionType.equals("startCallTracer")) {
            return new StartCallTracerAction(actionElement);
        }
        else if (actionType.equals("stopCallTracer")) {
            return new StopCallTracerAction();
        }
        else if (actionType.equals("startMonitorRecording")) {
            return new StartMonitorRecordingAction(actionElement);
        }
        else if (actionType.equals("stopMonitorRecording")) {
            return new StopMonitorRecordingAction();
        }
        else {
            return null;
        }
    }

    /**
     * Falls back to the default config text when no path is given or reading the file fails.
     * Returns the first "sessions" child whose id attribute equals the decimal form of sessionId,
     * so 42 matches "42" but not "042"; no match throws IOException.
     */
    private static ConfigElement getSessionElement(int sessionId, String configFile, String configData) throws IOException
    {
        ConfigElement sessionsElement = new ConfigElement();

        if (configFile != null) {
            try {
                BufferedReader configReader = new BufferedReader(new FileReader(configFile));
                try {
                    sessionsElement.load(configReader);
                }
                finally {
                    configReader.close();
                }
            }
            catch (IOException ex) {
                ex.printStackTrace();
                sessionsElement.loadDefault(configData);
            }
        }
        else {
            sessionsElement.loadDefault(configData);
        }

        ConfigElement sessionsEl = ElementUtils.getChild(sessionsElement, "sessions");
        Vector v = sessionsEl.getChildren();

        for (int i = 0; i < v.size(); i++) {
            ConfigElement sessionEl = (ConfigElement)v.get(i);
            if (sessionEl.getAttribute("id").equals(String.valueOf(sessionId))) {
                return sessionEl;
            }
        }

        throw new IOException("Could not find session with id " + sessionId);
    }

    /**
     * "h" multiplies by 3,600,000 and "m" by 60,000; any other unit counts as seconds. The long
     * constants make the product long, so 1,000 h gives 3,600,000,000 without int overflow.
     */
    public static long getTimeMillis(int units, String unit)
    {
        if (unit.equals("h")) {
            return units * 60L * 60L * 1000L;
        }
        if (unit.equals("m")) {
            return units * 60L * 1000L;
        }
        else {
            return units * 1000L;
        }
    }

    /**
     * The catch sits outside the loop, so the first action that throws an Exception skips all
     * later ones; Errors still propagate.
     */
    public static void executeActions(List actions)
    {
        try {
            for (int i = 0; i < actions.size(); i++) {
                Action nextAction = (Action) actions.get(i);
                nextAction.execute();
            }
        }
        catch (Exception ex) {
            // exceptions from actions are swallowed
        }
    }
}

/*
 * Broadcasts status text through one shared Observable. Every put overload ends in put(String,
 * String), which records the text as the latest message, wraps it with a sender name and timestamp
 * in a ClassMessage, and notifies observers. The constructor registers a console observer, so
 * messages are printed unless they come from the two filtered session controllers. Observers run
 * on the caller's thread while the put lock on the singleton is held.
 */
package com.velvera.ipmi;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

public class MessageCenter extends Observable {

    ArrayList history = new ArrayList();
    String currentMessage;
    /**
     * Built when the class loads, so getInstance needs no locking.
     */
    private static final MessageCenter instance = new MessageCenter();

    private MessageCenter() {
        super();
        this.addObserver(new SystemOutMessageObserver());
    }

    public static MessageCenter getInstance() {
        return instance;
    }

    synchronized public void put(Object msg) {
        // Reports the sender as this class's name; a null msg throws here before reaching the
        // null-safe overload.
        this.put(MessageCenter.this, msg.toString());
    }

    /**
     * The sender is its runtime class name, so a String passed as from reports java.lang.String; a
     * null msg becomes the text null.
     */
    public synchronized void put(Object from, Object msg) {
        if (msg != null) {
            this.put(from.getClass().getName(), msg.toString());
        } else {
            this.put(from.getClass().getName(), "null");
        }
    }

    synchronized public void put(String className, String msg) {
        currentMessage = msg;
        ClassMessage classMessage = new ClassMessage();
        classMessage.from = className;
        classMessage.content = msg;
        classMessage.time = getDateTime();
        // Without setChanged first, notifyObservers would notify no one.
        this.setChanged();
        this.notifyObservers(classMessage);
    }

    public String getMessage() {
        return currentMessage;
    }

    /**
     * This object is used as an argument of the Observable related API
     */
    public class ClassMessage {

        public String time;
        public String from;
        public String content;

        @Override
        public String toString() {
            return "[" + time + "][" + from + "][" + content + "]";
        }
    }

    class SystemOutMessageObserver implements Observer {

        @Override
        public void update(Observable o, Object arg) {
            // The cast expects each notification to carry a ClassMessage, as put(String, String)
            // supplies.
            ClassMessage classMessage = (ClassMessage) arg;
            if (classMessage.from.equals("com.velvera.ipmi.RMCPSessionController")) {
                return;
            }
            if (classMessage.from.equals("com.velvera.ipmi.RMCPPlusSessionController")) {
                return;
            }
            System.out.println(arg);
        }
    }

    public String getDateTime() {

        // Gives year/month/day, 24-hour time and the short weekday name in the default locale; a
        // fresh formatter per call avoids sharing one across threads.
        SimpleDateFormat f = new SimpleDateFormat(
                "yyyy/MM/dd HH:mm:ss EEE");
        return f.format(Calendar.getInstance().getTime());
    }

    public static String getSystemDateTime() {

        String dateTime = "";

        GregorianCalendar cd1 = new GregorianCalendar();
        int s_yy = cd1.get(Calendar.YEAR);
        dateTime += s_yy + "/";
        int s_mon = cd1.get(Calendar.MONTH) + 1;
        if (s_mon < 10) {
            dateTime += "0";
        }
        dateTime += s_mon + "/";
        int s_dd = cd1.get(Calendar.DAY_OF_MONTH);
        if (s_dd < 10) {
            dateTime += "0";
        }
        dateTime += s_dd + " ";
        int s_hh = cd1.get(Calendar.HOUR_OF_DAY);
        if (s_hh < 10) {
            dateTime += "0";
        }
        dateTime += s_hh + ":";
        int s_min = cd1.get(Calendar.MINUTE);
        if (s_min < 10) {
            dateTime += "0";
        }
        dateTime += s_min + ":";
        int s_ss = cd1.get(Calendar.SECOND);
        if (s_ss < 10) {
            dateTime += "0";
        }
        // Milliseconds get no zero padding, so 7 ms ends the string with .7 and 70 ms with .70.
        dateTime += s_ss + "." + cd1.get(Calendar.MILLISECOND);

        return dateTime;
    }

    public static void main(String[] args) {
        MessageCenter.getInstance().put("this is a test");
    }
}

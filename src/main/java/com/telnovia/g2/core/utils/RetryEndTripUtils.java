/*
 * Keeps a process-wide queue of vehicle-message retry requests in memory and mirrors it as JSON in
 * a preferences entry. Each public method first loads the queue lazily, either from preferences or
 * as a new empty queue, and then reads or changes it. The methods that change it write the whole
 * queue back afterwards. Before storage, each element is converted to a flat serializable form
 * that keeps only the message JSON and message type from its bundle. Private helpers can also
 * write and read the same flat form to and from a private file using Java object streams.
 */
package com.telnovia.g2.core.utils;

import android.content.Context;
import android.os.Bundle;

import com.telnovia.g2.core.QueueElementObject;
import com.telnovia.g2.core.QueueElementSerializedObject;
import com.telnovia.g2.core.enums.LogTypeEnum;
import com.telnovia.g2.core.enums.RequestType;
import com.telnovia.messages.MessageDataType;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Type;
import java.util.concurrent.LinkedBlockingQueue;

public class RetryEndTripUtils {
    /**
     * Lock held while the queue is lazily loaded and while it is serialized for saving.
     */
    private static final Object retryEndTripMapLock = new Object();
    /**
     * Stays null until the first load, after which it is always a non-null queue.
     */
    private static LinkedBlockingQueue<QueueElementObject>  retryEndTripQueue;
    private static final String KEY_RETRY_END_TRIP_QUEUE = "KEY_RETRY_END_TRIP_QUEUE";


    /**
     * Writes the flat form of the queue to a private app file using Java serialization; IO errors
     * are printed and not rethrown.
     */
    private static void saveRetryMapToFile(Context context)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "saveRetryMapToFile started");

            FileOutputStream fos = context.openFileOutput("telnoviaRetryMap", context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(serializeRetryMap(retryEndTripQueue));
            os.close();
            fos.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new queue with one flat element per source element, in iteration order, and leaves
     * the source untouched.
     */
    private static LinkedBlockingQueue<QueueElementSerializedObject>  serializeRetryMap( LinkedBlockingQueue<QueueElementObject> retryEndTripMap)
    {
        LinkedBlockingQueue<QueueElementSerializedObject>  output = new LinkedBlockingQueue<QueueElementSerializedObject>();
        for (QueueElementObject elementObject : retryEndTripMap) {
            output.add(serializeQueueElement(elementObject));
        }
        return output;
    }
    private static LinkedBlockingQueue<QueueElementObject>  deserializeRetryMap( LinkedBlockingQueue<QueueElementSerializedObject>  retryEndTripMap)
    {
        LinkedBlockingQueue<QueueElementObject>  output = new LinkedBlockingQueue<QueueElementObject>();
        for (QueueElementSerializedObject elementObject : retryEndTripMap) {
            output.add(deserializeQueueElement(elementObject));
        }
        return output;
    }

    /**
     * Only two bundle keys survive; all other bundle entries are dropped. With no bundle the
     * result has data "" and type UNDEFINED. A bundle holding only VEHICLE_MESSAGE_GSON "x" gives
     * data "x" and type UNDEFINED.
     */
    private static QueueElementSerializedObject serializeQueueElement(QueueElementObject element)
    {
        int dataType = MessageDataType.UNDEFINED.Value;

        String data = element.bundle != null && element.bundle.containsKey("VEHICLE_MESSAGE_GSON") ? element.bundle.getString("VEHICLE_MESSAGE_GSON") : "";
        dataType    = element.bundle != null && element.bundle.containsKey("VEHICLE_MESSAGE_TYPE") ? element.bundle.getInt("VEHICLE_MESSAGE_TYPE")    : dataType;
        return new QueueElementSerializedObject(element.requestType, element.requestAction, element.retryNumber, element.id, data, dataType );
    }

    private static QueueElementObject deserializeQueueElement(QueueElementSerializedObject elementObject)
    {
        // Both keys are always written back. An element saved with no bundle therefore returns
        // with a bundle holding "" and the UNDEFINED type value.
        Bundle bundle = new Bundle(2);

        bundle.putString("VEHICLE_MESSAGE_GSON", elementObject.vehicleMessageJson);
        bundle.putInt("VEHICLE_MESSAGE_TYPE", elementObject.messageType);

        QueueElementObject output = new QueueElementObject(elementObject.requestType ,  elementObject.requestAction ,  bundle);
        // id and retryNumber are set after construction, so the stored values replace whatever the
        // constructor assigned.
        output.id = elementObject.id;
        output.retryNumber = elementObject.retryNumber;
        return output;
    }

    /**
     * Replaces the in-memory queue wholesale with the file contents; if reading or casting fails,
     * the queue is left as it was.
     */
    private static void readRetryMapFromFile(Context context)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "readRetryMapFromFile started");
            FileInputStream fis = context.openFileInput("telnoviaRetryMap");
            ObjectInputStream is = new ObjectInputStream(fis);

            retryEndTripQueue = deserializeRetryMap ((LinkedBlockingQueue<QueueElementSerializedObject>) is.readObject());

            is.close();
            fis.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns the head without removing it, or null when the queue is empty.
     */
    public static QueueElementObject retryEndTripQueuePeek(Context context)
    {
        Utils.saveToLog(LogTypeEnum.DEBUG, "retryEndTripQueuePeek started");
        loadRetryEndTripQueueIfNeeded(context);

        return (retryEndTripQueue.isEmpty() == false) ? retryEndTripQueue.peek() : null;
    }

    public static boolean isRetryEndTripQueueEmpty(Context context)
    {
        loadRetryEndTripQueueIfNeeded(context);
        Utils.saveToLog(LogTypeEnum.DEBUG, "isRetryEndTripQueueEmpty  ->  "+ retryEndTripQueue.isEmpty());
        return retryEndTripQueue.isEmpty();
    }

    /**
     * Stores a copy rather than the given element, then persists the whole queue.
     */
    public static void putElementInRetryEndTripQueue(Context context,  QueueElementObject queElement)
    {
        try
        {
            Utils.saveToLog(LogTypeEnum.DEBUG, "putElementInRetryEndTripQueue start ->  " + queElement.id );
            loadRetryEndTripQueueIfNeeded(context);

            // The copy always gets the SEND_RETRY_VEHICLE_MESSAGE request type whatever the
            // input's type is, and retryNumber is not carried over from the input.
            QueueElementObject newQueueElement = new QueueElementObject(RequestType.SEND_RETRY_VEHICLE_MESSAGE, queElement.requestAction, queElement.bundle);
            newQueueElement.id = queElement.id;

            // The queue is created with the default unbounded capacity, so put does not wait for
            // space.
            retryEndTripQueue.put(newQueueElement);

            saveRetryEndTripQueue(context);
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan that removes only the first element whose id matches by ==. The queue is saved
     * only when an element was actually removed.
     */
    public static void retryEndTripQueueRemoveKey(Context context,  QueueElementObject queElement )
    {
        Utils.saveToLog(LogTypeEnum.DEBUG, "retryEndTripQueueRemoveKey start ->  " + queElement.id );
        loadRetryEndTripQueueIfNeeded(context);

        QueueElementObject queueElementToRemove = null;

        for (QueueElementObject elementObject : retryEndTripQueue) {
            if(elementObject.id == queElement.id )
            {
                queueElementToRemove = elementObject;
                break;
            }
        }

        if(queueElementToRemove != null)
        {
            retryEndTripQueue.remove(queueElementToRemove);
            saveRetryEndTripQueue(context);
        }
    }


    /**
     * Runs under the lock so that concurrent first calls build the queue once.
     */
    private static void loadRetryEndTripQueueIfNeeded(Context context)
    {
        synchronized (retryEndTripMapLock)
        {
            if(retryEndTripQueue == null)
            {
                Utils.saveToLog(LogTypeEnum.DEBUG, "loadRetryEndTripQueueIfNeeded init from pref");
                try
                {
                    // A null result means nothing has been saved yet.
                    String data = Utils.getPreferences_String(context, KEY_RETRY_END_TRIP_QUEUE , null);
                    Utils.saveToLog(LogTypeEnum.DEBUG, "loadRetryEndTripQueueIfNeeded data ->  "+ data);
                    if(data != null)
                    {
                        Gson gson = Utils.getLocationGson("dd-MM-yyyy HH:mm:ss");
                        // The TypeToken captures the full generic type, so Gson builds
                        // QueueElementSerializedObject elements rather than generic maps.
                        Type type = new TypeToken<LinkedBlockingQueue<QueueElementSerializedObject>>(){}.getType();

                        retryEndTripQueue = deserializeRetryMap ((LinkedBlockingQueue<QueueElementSerializedObject>) gson.fromJson(data , type )) ;
                    }
                }
                catch (Exception e)
                {
                    // A parse failure is only printed and leaves the queue null, so the fallback
                    // below replaces it with an empty queue.
                    e.printStackTrace();
                }
            }


            // Covers both cases: no stored data, and stored data that could not be parsed.
            if(retryEndTripQueue == null)
            {
                Utils.saveToLog(LogTypeEnum.DEBUG, "loadRetryEndTripQueueIfNeeded retryEndTripQueue null -> init empty");
                retryEndTripQueue = new LinkedBlockingQueue<QueueElementObject> (){};
            }
        }
    }

    /**
     * Serializes the entire queue and overwrites the preferences entry each time. If the queue has
     * never been loaded, nothing is written.
     */
    private static void saveRetryEndTripQueue(Context context)
    {
        synchronized (retryEndTripMapLock)
        {
            try
            {
                if(retryEndTripQueue != null) {
                    // Uses the same Gson setup as the loader, so saved JSON parses back the same
                    // way.
                    Gson gson = Utils.getLocationGson("dd-MM-yyyy HH:mm:ss");
                    LinkedBlockingQueue<QueueElementSerializedObject>   output = serializeRetryMap(retryEndTripQueue);
                    String json = gson.toJson(output);

                    Utils.saveToLog(LogTypeEnum.DEBUG, "saveRetryEndTripQueue json -> "+ json);
                    Utils.setPreferences_String(context, KEY_RETRY_END_TRIP_QUEUE, json);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

}

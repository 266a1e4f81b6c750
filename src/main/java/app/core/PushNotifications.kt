/*
 * Wraps a Paho MQTT Android client that delivers JSON push notifications to per-topic listeners.
 * The constructor starts connecting at once. Subscriptions requested before the connection is up
 * are queued and replayed from the connect success callback; later ones go straight to the broker.
 * An incoming message becomes a NotificationEvent only when it is a JSON object with both a title
 * and a message. disconnect ends or closes the connection and releases the client's service
 * resources.
 */
package app.core

import android.content.Context
import app.debug.DebugLog
import com.boxmasterqd.qd.R
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallback
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject
import app.settings.NotificationEvent
import java.util.Stack

class PushNotifications(context: Context) {
    /**
     * The broker address comes from the mqtt_url setting lookup given the mqtt_url string
     * resource. Every instance gets a newly generated client id.
     */
    private val client =
        MqttAndroidClient(context, context.setting("mqtt_url", R.string.mqtt_url), MqttClient.generateClientId())
    /**
     * This is a stack, so queued subscriptions are replayed newest first.
     */
    private val pendingSubscriptions = Stack<Pair<String, (NotificationEvent) -> Unit>>()
    private val connectOptions = MqttConnectOptions().apply {
        isAutomaticReconnect = true
        // A non-clean session asks the broker to keep this client's subscriptions and queued
        // messages across reconnects.
        isCleanSession = false
    }
    private val bufferOptions = DisconnectedBufferOptions().apply {
        // Up to 100 outgoing messages are kept in memory while offline, and old ones are not
        // dropped when the buffer is full.
        isBufferEnabled = true
        bufferSize = 100
        isPersistBuffer = false
        isDeleteOldestMessages = false
    }

    init {
        client.setCallback(ConnectionCallback())
        client.connect(
            connectOptions,
            null,
            object : IMqttActionListener {
                override fun onSuccess(asyncActionToken: IMqttToken?) {
                    DebugLog.print("PushNotifications: Connected Successfully")
                    // Buffering is configured only once this connect attempt succeeds.
                    client.setBufferOpts(bufferOptions)
                    // Each replayed entry goes back through subscribe, which sends it directly
                    // when the client reports itself connected.
                    while (pendingSubscriptions.isNotEmpty()) {
                        val topicListener = pendingSubscriptions.pop()
                        subscribe(topicListener.first, topicListener.second)
                    }
                }

                override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
                    exception?.printStackTrace()
                }
            })
    }

    fun disconnect() {
        // The service drops a connection that disconnects; one that never connected is closed.
        if (client.isConnected) client.disconnect() else client.close()
        client.unregisterResources()
    }

    fun subscribe(topic: String, listener: (NotificationEvent) -> Unit) {
        if (client.isConnected) {
            // QoS 0 means at-most-once delivery. SubscribeListener only logs the outcome, while
            // the lambda routes each message on this topic to the listener.
            client.subscribe(
                topic,
                0,
                null,
                SubscribeListener(topic)
            ) { s, mqttMessage -> handleMessage(listener, s, mqttMessage) }
        } else {
            // Offline requests are remembered for the connect callback. Subscribing to the same
            // topic twice queues it twice.
            pendingSubscriptions.push(topic to listener)
        }
    }

    fun unsubscribe(topic: String) {
        // Dropping queued entries stops a later connect from subscribing to a topic the caller
        // gave up. client.unsubscribe is called in either case.
        pendingSubscriptions.removeAll { it.first == topic }
        client.unsubscribe(topic)
    }

    private fun handleMessage(listener: (NotificationEvent) -> Unit, s: String?, m: MqttMessage) {
        DebugLog.print("Message Received: $s $m")
        // Payloads that do not parse as a JSON object are dropped without calling the listener.
        val json = runCatching { JSONObject(m.toString()) }.getOrNull() ?: return
        // For example, {"title":"A","message":"B"} on topic t yields
        // NotificationEvent("t","A","B"). A null topic becomes an empty string.
        if (json.has("title") && json.has("message"))
            listener.invoke(
                NotificationEvent(
                    s.orEmpty(),
                    json.getString("title"),
                    json.getString("message")
                )
            )
    }

    /**
     * Only logs subscribe results; a failed subscription is not retried.
     */
    class SubscribeListener(private val topic: String) : IMqttActionListener {
        override fun onSuccess(asyncActionToken: IMqttToken?) {
            DebugLog.print("PushNotifications: Subscribed to $topic")
        }

        override fun onFailure(asyncActionToken: IMqttToken?, exception: Throwable?) {
            exception?.printStackTrace()
        }
    }

    /**
     * This connection-level callback only logs lost connections and dumps arrived messages.
     * Listeners receive messages through the per-subscription lambdas instead.
     */
    class ConnectionCallback : MqttCallback {
        override fun connectionLost(cause: Throwable?) {
            cause?.printStackTrace()
        }

        override fun messageArrived(topic: String?, message: MqttMessage?) {
            DebugLog.dump(message)
        }

        override fun deliveryComplete(token: IMqttDeliveryToken?) {

        }
    }
}

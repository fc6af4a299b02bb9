/*
 * Stand-in for the heartbeat library's HeartbeatMonitor: the receiver that heartbeat messages are
 * handed to.
 */
package org.gytheio.health.heartbeat;

public interface HeartbeatMonitor
{
    void onReceive(Object message);
}

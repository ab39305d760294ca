// Stand-in for Simple Voice Chat's de.maxhenkel.voicechat.api.events.Event: parent of the events a plugin listens to.
package de.maxhenkel.voicechat.api.events;

public interface Event {
}

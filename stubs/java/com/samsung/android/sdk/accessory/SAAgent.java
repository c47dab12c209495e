// Stand-in for the Samsung accessory SDK (not served by any registry): the members that
// ProviderService uses. The watch is a device; through SAPeerAgent a run or a test plays it.
package com.samsung.android.sdk.accessory;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.XmlResourceParser;
import android.os.Bundle;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * A service that accepts watch connections. Its profile is the XML resource named by the
 * application's meta-data "AccessoryServicesLocation"; the channel ids come from it.
 */
public abstract class SAAgent extends Service {
    private final Class<? extends SASocket> socketClass;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        this.socketClass = socketClass;
    }

    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
    }

    protected abstract void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authentication, int error);

    protected abstract void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result);

    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        acceptServiceConnectionRequest(peerAgent);
    }

    protected abstract void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result);

    protected void acceptServiceConnectionRequest(SAPeerAgent peerAgent) {
        SASocket socket;
        try {
            Constructor<? extends SASocket> inner = socketClass.getDeclaredConstructor(getClass());
            socket = inner.newInstance(this);
        } catch (ReflectiveOperationException e) {
            onError(peerAgent, e.toString(), 1033);
            return;
        }
        socket.peer = peerAgent;
        socket.channelId = getServiceChannelId(0);
        peerAgent.socket = socket;
        // Answers at once on the caller's thread, always with result 0 and a socket on the
        // profile's first channel only; the real SDK answers later through its own framework.
        onServiceConnectionResponse(peerAgent, socket, 0);
    }

    /** The id of the profile's channel at this index, or -1. */
    protected int getServiceChannelId(int index) {
        List<Integer> ids = channelIds(this);
        return index < ids.size() ? ids.get(index) : -1;
    }

    static String profileId(Context context) {
        XmlResourceParser parser = profile(context);
        try {
            while (parser != null && parser.next() != XmlResourceParser.END_DOCUMENT) {
                if ("serviceProfile".equals(parser.getName()) && parser.getEventType() == XmlResourceParser.START_TAG) {
                    return parser.getAttributeValue(null, "id");
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    private static List<Integer> channelIds(Context context) {
        List<Integer> ids = new ArrayList<>();
        XmlResourceParser parser = profile(context);
        try {
            while (parser != null && parser.next() != XmlResourceParser.END_DOCUMENT) {
                if ("serviceChannel".equals(parser.getName()) && parser.getEventType() == XmlResourceParser.START_TAG) {
                    ids.add(Integer.parseInt(parser.getAttributeValue(null, "id")));
                }
            }
        } catch (Exception e) {
            return ids;
        }
        return ids;
    }

    private static XmlResourceParser profile(Context context) {
        try {
            Bundle meta = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            String location = meta == null ? null : meta.getString("AccessoryServicesLocation");
            if (location == null) {
                return null;
            }
            String name = location.substring(location.lastIndexOf('/') + 1).replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "xml", context.getPackageName());
            return id == 0 ? null : context.getResources().getXml(id);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}

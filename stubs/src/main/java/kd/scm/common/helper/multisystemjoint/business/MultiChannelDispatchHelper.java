// Stand-in for the sibling module's channel dispatch helper.
package kd.scm.common.helper.multisystemjoint.business;

import kd.bos.dataentity.entity.DynamicObject;

public class MultiChannelDispatchHelper {

    /** Whether the default channel is the one of that number. */
    public static boolean hasDefaultJointChannel(DynamicObject defaultChannel, String channelNumber) {
        return defaultChannel != null && channelNumber.equals(defaultChannel.getString("number"));
    }
}

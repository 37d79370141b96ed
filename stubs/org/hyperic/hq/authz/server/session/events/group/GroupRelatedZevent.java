// Stand-in for the host's base of group zevents: carries the group's id.
package org.hyperic.hq.authz.server.session.events.group;

import org.hyperic.hq.authz.server.session.ResourceGroup;
import org.hyperic.hq.zevents.Zevent;
import org.hyperic.hq.zevents.ZeventPayload;
import org.hyperic.hq.zevents.ZeventSourceId;

public abstract class GroupRelatedZevent extends Zevent {

    public static class GroupZeventSource implements ZeventSourceId {
        private final Integer groupId;

        public GroupZeventSource(Integer groupId) {
            this.groupId = groupId;
        }

        public Integer getGroupId() {
            return groupId;
        }

        public boolean equals(Object o) {
            return o instanceof GroupZeventSource && groupId.equals(((GroupZeventSource) o).groupId);
        }

        public int hashCode() {
            return groupId.hashCode();
        }

        public String toString() {
            return "group " + groupId;
        }
    }

    protected GroupRelatedZevent(ResourceGroup group) {
        super(new GroupZeventSource(group.getId()), new ZeventPayload() {});
    }

    public Integer getGroupId() {
        return ((GroupZeventSource) getSourceId()).getGroupId();
    }
}

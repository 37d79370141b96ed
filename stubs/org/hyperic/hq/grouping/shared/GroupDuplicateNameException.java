// Stand-in for the host's GroupDuplicateNameException: a group name already in use.
package org.hyperic.hq.grouping.shared;

public class GroupDuplicateNameException extends org.hyperic.hq.common.ApplicationException {

    public GroupDuplicateNameException(String message) {
        super(message);
    }
}

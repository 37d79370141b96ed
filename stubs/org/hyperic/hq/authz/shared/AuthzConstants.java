// Stand-in for the host's authz constants. The ids agree with the base rows in
// org/hyperic/hq/context/base-data.sql and with the ids the product's SQL hard-codes
// (resource type 3 is the group type, role 0 the root role, types under 100 need no group).
package org.hyperic.hq.authz.shared;

public final class AuthzConstants {

    private AuthzConstants() {
    }

    // Resource types
    public static final Integer authzSubject = 1;
    public static final Integer authzRole = 2;
    public static final Integer authzGroup = 3;
    public static final Integer authzRootResourceType = 4;
    public static final Integer authzPolicy = 5;
    public static final Integer authzEscalation = 6;
    public static final Integer authzPlatform = 301;
    public static final Integer authzPlatformProto = 302;
    public static final Integer authzServer = 303;
    public static final Integer authzServerProto = 304;
    public static final Integer authzService = 305;
    public static final Integer authzServiceProto = 306;
    public static final Integer authzApplication = 308;

    public static final String subjectResourceTypeName = "covalentAuthzSubject";
    public static final String roleResourceTypeName = "covalentAuthzRole";
    public static final String groupResourceTypeName = "covalentAuthzResourceGroup";
    public static final String rootResourceTypeName = "root";
    public static final String policyResourceTypeName = "groupPolicyResourceType";
    public static final String escalationResourceTypeName = "EscalationScheme";
    public static final String platformResType = "covalentEAMPlatform";
    public static final String serverResType = "covalentEAMServer";
    public static final String serviceResType = "covalentEAMService";
    public static final String applicationResType = "covalentEAMApplication";

    // Well-known rows
    public static final Integer rootResourceId = 0;
    public static final Integer rootResourceGroupId = 1;
    public static final Integer overlordId = 1;
    public static final Integer rootSubjectId = 2;
    public static final Integer rootRoleId = 0;

    // Resource relations
    public static final Integer RELATION_CONTAINMENT_ID = 1;
    public static final Integer RELATION_NETWORK_ID = 2;
    public static final Integer RELATION_VIRTUAL_ID = 3;

    // Operation ids (rows of EAM_OPERATION in base-data.sql)
    public static final Integer perm_viewRole = 5;
    public static final Integer perm_modifyRole = 7;
    public static final Integer perm_createPolicy = 18;
    public static final Integer perm_viewPolicy = 17;
    public static final Integer perm_modifyPolicy = 19;
    public static final Integer perm_removePolicy = 20;
    public static final Integer perm_modifyResourceGroup = 11;
}

// Stand-in for the host's ResourceGroup entity (EAM_RESOURCE_GROUP): a named set of resources.
package org.hyperic.hq.authz.server.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.management.shared.GroupCriteria;

@Entity
@Table(name = "EAM_RESOURCE_GROUP")
public class ResourceGroup {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @Column(name = "DESCRIPTION")
    private String description;

    @Column(name = "LOCATION")
    private String location;

    @Column(name = "FSYSTEM", nullable = false)
    private boolean system;

    /** Every group has a type; one made without it is a plain mixed group, as the root group (11). */
    @Column(name = "GROUPTYPE")
    private Integer groupType = 11;

    @Column(name = "CTIME")
    private long creationTime;

    @Column(name = "MTIME")
    private long modifiedTime;

    @Column(name = "MODIFIED_BY")
    private String modifiedBy;

    @OneToOne
    @JoinColumn(name = "RESOURCE_ID")
    private Resource resource;

    @ManyToOne
    @JoinColumn(name = "RESOURCE_PROTOTYPE")
    private Resource resourcePrototype;

    /** The owning side: the host saves a group's roles when they change on the group. */
    @ManyToMany
    @JoinTable(name = "EAM_ROLE_RESOURCE_GROUP_MAP", joinColumns = @JoinColumn(name = "RESOURCE_GROUP_ID"),
               inverseJoinColumns = @JoinColumn(name = "ROLE_ID"))
    private Set<Role> roles = new HashSet<>();

    @OneToMany(mappedBy = "group")
    private Collection<GroupMember> memberBag = new ArrayList<>();

    @OneToOne(mappedBy = "resourceGroup")
    private GroupCriteria groupCriteria;

    /** What a new group is made of; its resource is made under the same name. */
    public static class ResourceGroupCreateInfo {
        private final String name;
        private final String description;
        private final int groupType;
        private final Resource resourcePrototype;
        private final String location;
        private final int clusterId;
        private final boolean system;
        private final boolean privateGroup;

        public ResourceGroupCreateInfo(String name, String description, int groupType,
                                       Resource resourcePrototype, String location, int clusterId,
                                       boolean system, boolean privateGroup) {
            this.name = name;
            this.description = description;
            this.groupType = groupType;
            this.resourcePrototype = resourcePrototype;
            this.location = location;
            this.clusterId = clusterId;
            this.system = system;
            this.privateGroup = privateGroup;
        }

        public String getName() { return name; }
        public String getDescription() { return description; }
        public int getGroupType() { return groupType; }
        public Resource getResourcePrototype() { return resourcePrototype; }
        public String getLocation() { return location; }
        public int getClusterId() { return clusterId; }
        public boolean isSystem() { return system; }
        public boolean isPrivateGroup() { return privateGroup; }
    }

    public Integer getId() { return id; }
    public String getName() { return resource == null ? null : resource.getName(); }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public String getLocation() { return location; }
    public void setLocation(String location) { this.location = location; }
    public boolean isSystem() { return system; }
    public void setSystem(boolean system) { this.system = system; }
    public Integer getGroupType() { return groupType; }
    public void setGroupType(Integer groupType) { this.groupType = groupType; }
    public long getCtime() { return creationTime; }
    public void setCtime(long ctime) { this.creationTime = ctime; }
    public long getMtime() { return modifiedTime; }
    public void setMtime(long mtime) { this.modifiedTime = mtime; }
    public String getModifiedBy() { return modifiedBy; }
    public void setModifiedBy(String modifiedBy) { this.modifiedBy = modifiedBy; }
    public Resource getResource() { return resource; }
    public void setResource(Resource resource) { this.resource = resource; }
    public Resource getResourcePrototype() { return resourcePrototype; }
    public void setResourcePrototype(Resource resourcePrototype) { this.resourcePrototype = resourcePrototype; }
    public Set<Role> getRoles() { return roles; }
    public Collection<GroupMember> getMemberBag() { return memberBag; }
    public GroupCriteria getGroupCriteria() { return groupCriteria; }
    public void setGroupCriteria(GroupCriteria groupCriteria) { this.groupCriteria = groupCriteria; }

    public boolean equals(Object o) {
        return o instanceof ResourceGroup && id != null && id.equals(((ResourceGroup) o).getId());
    }

    public int hashCode() {
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }

    public String toString() {
        return "ResourceGroup[" + id + ", " + getName() + "]";
    }
}

// Stand-in for the host's GroupCriteria entity (EAM_GROUP_CRITERIA): what a dynamic group selects.
package org.hyperic.hq.management.shared;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;
import jakarta.persistence.Table;

import org.hyperic.hq.authz.server.session.ResourceGroup;

/**
 * A resource matches when its name contains a match of the regular expression (null: any name)
 * and its resource type is the given one (null: any platform, server or service).
 */
@Entity
@Table(name = "EAM_GROUP_CRITERIA")
public class GroupCriteria {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "ID")
    private Integer id;

    @OneToOne
    @JoinColumn(name = "RESOURCE_GROUP_ID", unique = true)
    private ResourceGroup resourceGroup;

    @Column(name = "RESOURCE_NAME_REGEX", length = 500)
    private String resourceNameRegex;

    @Column(name = "RESOURCE_TYPE_ID")
    private Integer resourceTypeId;

    public GroupCriteria() {
    }

    public GroupCriteria(String resourceNameRegex, Integer resourceTypeId) {
        this.resourceNameRegex = resourceNameRegex;
        this.resourceTypeId = resourceTypeId;
    }

    public Integer getId() { return id; }
    public ResourceGroup getResourceGroup() { return resourceGroup; }
    public void setResourceGroup(ResourceGroup resourceGroup) { this.resourceGroup = resourceGroup; }
    public String getResourceNameRegex() { return resourceNameRegex; }
    public void setResourceNameRegex(String resourceNameRegex) { this.resourceNameRegex = resourceNameRegex; }
    public Integer getResourceTypeId() { return resourceTypeId; }
    public void setResourceTypeId(Integer resourceTypeId) { this.resourceTypeId = resourceTypeId; }
}

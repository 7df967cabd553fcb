/*
 * Maps one role held by a project user to a row of project_user_role, storing the project user id
 * and the role id. Each id is written through its Long property. The matching @ManyToOne getter
 * reads the same column with insert and update disabled, so setting only the object changes
 * nothing in the database.
 */
package com.bravevex.rmsis.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity
@Table(name="project_user_role")
public class ProjectUserRole extends BaseEntity {
    private Long projectUserId;
    private Long roleId;

    private ProjectUser projectUser;
    private Role role;

    public void setProjectUserId(Long projectUserId) {
        this.projectUserId = projectUserId;
    }

    @Column(name="project_user_id")
    public Long getProjectUserId() {
        return projectUserId;
    }

    /**
     * Saving this row also saves or updates the linked project user. The schema foreign key
     * deletes this row when that project user row is deleted.
     */
    @ManyToOne
    @Cascade(org.hibernate.annotations.CascadeType.SAVE_UPDATE)
    @JoinColumn(name="project_user_id", insertable = false, updatable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    public ProjectUser getProjectUser() {
        return projectUser;
    }

    public void setProjectUser(ProjectUser projectUser) {
        this.projectUser = projectUser;
    }

    @ManyToOne(cascade = javax.persistence.CascadeType.PERSIST)
    @JoinColumn(name="role_id", insertable = false, updatable = false)
    public Role getRole() {
        return role;
    }

    public void setRole(Role role) {
        this.role = role;
    }

    public void setRoleId(Long roleId) {
        this.roleId = roleId;
    }

    @Column(name="role_id")
    public Long getRoleId() {
        return roleId;
    }
}

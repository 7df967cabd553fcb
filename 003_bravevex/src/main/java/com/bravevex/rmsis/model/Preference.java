/*
 * Entity for named preferences, one row per unique name, with name and description from
 * NameDescriptionEntityImpl.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import javax.persistence.Entity;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

@Entity
@Table(name = "preference", uniqueConstraints = @UniqueConstraint(columnNames="name"))
public class Preference extends NameDescriptionEntityImpl {

}

package com.bravevex.rmsis.model;

import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * @description This class represents the entity which is used to store the type of attachment written in 'attachment_type' table 
 */
@Entity
@Table(name="attachment_type")
public class AttachmentType extends NameEntity{

}

/*
 * Static metamodel for Comment, listing each mapped property of the entity for typed Criteria API
 * queries; inherited attributes come from the base metamodel.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.BaseEntityImpl_;

import javax.persistence.metamodel.ListAttribute;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(Comment.class)
public abstract class Comment_ extends BaseEntityImpl_ {

	/**
	 * The reference pairs match the entity's double mapping: editedBy/editedById,
	 * deletedBy/deletedById, user/userId and replyTo/replyToId. In each pair, the association
	 * reads the column that its Long attribute writes.
	 */
	public static volatile SingularAttribute<Comment, User> editedBy;
	public static volatile ListAttribute<Comment, Comment> replies;
	public static volatile SingularAttribute<Comment, Long> replyToId;
	public static volatile SingularAttribute<Comment, Long> editedById;
	public static volatile SingularAttribute<Comment, Comment> replyTo;
	public static volatile SingularAttribute<Comment, Long> deletedById;
	public static volatile SingularAttribute<Comment, String> text;
	public static volatile SingularAttribute<Comment, Long> userId;
	public static volatile SingularAttribute<Comment, User> user;
	public static volatile SingularAttribute<Comment, User> deletedBy;
	public static volatile SingularAttribute<Comment, Boolean> isHide;
	/**
	 * Each constant value must equal the property name derived from Comment's getters, such as
	 * isHide from getIsHide.
	 */
	public static final String EDITED_BY = "editedBy";
	public static final String REPLIES = "replies";
	public static final String REPLY_TO_ID = "replyToId";
	public static final String EDITED_BY_ID = "editedById";
	public static final String REPLY_TO = "replyTo";
	public static final String DELETED_BY_ID = "deletedById";
	public static final String TEXT = "text";
	public static final String USER_ID = "userId";
	public static final String USER = "user";
	public static final String DELETED_BY = "deletedBy";
	public static final String IS_HIDE = "isHide";
	
}

/*
 * Gives a Filter a name and description, plus a visible-column configuration and a public flag, in
 * named_filter. It links to its Filter through a writable filter_id and a lazy, read-only
 * association on the same column. toMap adds its own fields to the base map, and toArrayWithFilter
 * also copies in the linked filter's fields.
 */
package com.bravevex.rmsis.model;

import com.bravevex.rmsis.model.base.NameDescriptionEntityImpl;

import java.util.Map;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import org.hibernate.annotations.Type;

@Entity
@Table(name = "named_filter")
public class NamedFilter extends NameDescriptionEntityImpl {
	private Long filterId;
	private Filter filter;
	private String visibleColumnsConf;
	private Boolean isPublic = false;

	@Column(name = "filter_id", insertable = true, updatable = true)
	public Long getFilterId() {
		return filterId;
	}

	public void setFilterId(Long filterId) {
		this.filterId = filterId;
	}

	/**
	 * Setting only this object does not change filter_id; set filterId for the link to be saved.
	 */
	@ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.PERSIST })
	@JoinColumn(name = "filter_id", insertable = false, updatable = false)
	public Filter getFilter() {
		return filter;
	}

	public void setFilter(Filter filter) {
		this.filter = filter;
	}

	@Lob
	@Column(name = "visible_columns_conf", length = 65535)
	@Type(type = "org.hibernate.type.StringType")
	public String getVisibleColumnsConf() {
		return visibleColumnsConf;
	}

	public void setVisibleColumnsConf(String visibleColumnsConf) {
		this.visibleColumnsConf = visibleColumnsConf;
	}

	@Column(name = "is_public")
	public Boolean getIsPublic() {
		return isPublic;
	}

	public void setIsPublic(Boolean isPublic) {
		this.isPublic = isPublic;
	}

	@Override
	public Map<String, Object> toMap() {
		Map<String, Object> map = super.toMap();
		map.put("filterId", getFilterId());
		map.put("visibleColumnsConf", getVisibleColumnsConf());
		map.put("isPublic", getIsPublic());
		return map;
	}

	/**
	 * Starts from toMap. If the filter association is set, it adds the filter's own map under the
	 * key filter and copies tableName and filterQuery to the top level. With a null filter the
	 * result equals toMap. Reading a lazy filter may need an open persistence session.
	 */
	public Map<String, Object> toArrayWithFilter() {
		Map<String, Object> map = toMap();
		if (filter != null) {
			map.put("filter", filter.toMap());
			map.put("tableName", filter.getTableName());
			map.put("filterQuery", filter.getFilterQuery());
		}
		return map;
	}
}

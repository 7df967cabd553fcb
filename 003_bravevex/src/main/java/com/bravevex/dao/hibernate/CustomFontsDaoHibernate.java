package com.bravevex.dao.hibernate;

import com.bravevex.dao.CustomFontsDao;
import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.model.CustomFonts;
import com.bravevex.rmsis.model.CustomFonts_;
import com.bravevex.rmsis.model.base.BaseEntityImpl_;
import com.bravevex.rmsis.model.base.SoftDeletableEntityImpl_;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.stereotype.Repository;

/**
 * DAO class for Custom Fonts to manage CRUD operations in database.
 */
@Repository("customFontsDao")
public class CustomFontsDaoHibernate extends BaseDaoHibernate<CustomFonts, Long> implements CustomFontsDao {

    public CustomFontsDaoHibernate() {
        super(CustomFonts.class);
    }

    /** the Hibernate session of the current transaction (Spring 4.3 binds no JPA EntityManager for it) */
    private EntityManager em() {
        return getSessionFactory().getCurrentSession();
    }
    
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Add font details to the database.
     *
     * @param fileName - name of the file.
     * @param name - font name which is to be shown on the screen.
     * @param style - style of the font(Font style can vary font to font.)
     * @return added CustomFonts object
     */
    @Override
    public CustomFonts addFont(String fileName, String name,  String style) {

        CustomFonts customFonts = new CustomFonts();
        customFonts.setFileName(fileName);
        customFonts.setName(name);
        customFonts.setStyle(style);
        // A new font starts out neither default nor active; setActiveFont is what activates it.
        customFonts.setIsDefault(false);
        customFonts.setIsActive(false);

        try {
            customFonts = save(customFonts);
        } catch (DataAccessException de) {
            // On a DataAccessException the failure is only logged, and the unsaved instance is
            // still returned.
            LOGGER.error("Error saving in database : "+de);
        }

        return customFonts;
    }

    /**
     * Get font by filename.
     *
     * @param fileName - font filename.
     * @return CustomFonts object.
     */
    @Override
    public CustomFonts getFontByFileName(String fileName) {

        CriteriaBuilder builder = em().getCriteriaBuilder();
        CriteriaQuery<CustomFonts> criteria = builder.createQuery(CustomFonts.class);
        Root<CustomFonts> root = criteria.from(CustomFonts.class);
        criteria.select(root);

        // Both conditions must hold, so a removed font with the same file name is never matched.
        criteria.where(new Predicate[]{
                builder.equal(root.get(CustomFonts_.fileName), fileName),
                builder.equal(root.get(SoftDeletableEntityImpl_.remove), false)});

        List<CustomFonts> customFonts =  em().createQuery(criteria).getResultList();

        // If several fonts share the file name, the first row returned wins. The query sets no
        // order, so which row comes first is not fixed.
        if(!customFonts.isEmpty()) {
            return customFonts.get(0);
        }
        return null;
    }

    /**
     * Set the font as active font.
     *
     * @param customFont - font to be made active.
     * @return the new active font.
     * @throws RMsisException
     */
    @Override
    public CustomFonts setActiveFont(CustomFonts customFont) throws RMsisException {

        CustomFonts newActiveFont = null;
        try {
            // The current active font is read first so that it can be switched off before the
            // given font is switched on. Only the first active, non-removed match is cleared.
            CustomFonts previousActiveFont = getActiveFont();
        	newActiveFont = customFont;
            if(newActiveFont == null){
                // This RMsisException is not a DataAccessException, so it passes the catch below
                // and reaches the caller.
                throw new RMsisException(ET.UNABLE_TO_UPDATE_ENTITY, "Active Font");
            }
            if(previousActiveFont != null) {
                previousActiveFont.setIsActive(false);
                save(previousActiveFont);
            }
            newActiveFont.setIsActive(true);
            save(newActiveFont);

        } catch (DataAccessException de) {
            LOGGER.error("Error reading font : "+de);
        }
        return newActiveFont;
    }

    /**
     * Delete font from database.
     *
     * @param customFont - font to be deleted.
     */
    @Override
    public void deleteFont(CustomFonts customFont) throws RMsisException {

        try {
        	// An active font cannot be removed; the caller has to make another font active first.
        	if(customFont.getIsActive()){
        		throw new RMsisException(ET.CANNOT_DELETE_ENTITY,"Active Font");
        	}
        	// Removal is a soft delete: the row stays, and every query here skips rows with remove
        	// set to true.
        	customFont.setRemove(true);
        	save(customFont);
        } catch (DataAccessException de) {
            LOGGER.error(de+" Error deleting font : "+customFont.getName());
            // Storage failures are logged and then rethrown as RMsisException naming the font.
            throw new RMsisException(ET.CANNOT_DELETE_ENTITY, "Font : "+ customFont.getName());
        }
    }

    /**
     * Get Active Font.
     *
     * @return active CustomFonts.
     */
    @Override
    public CustomFonts getActiveFont() {

        CriteriaBuilder builder = em().getCriteriaBuilder();
        CriteriaQuery<CustomFonts> criteria = builder.createQuery(CustomFonts.class);
        Root<CustomFonts> root = criteria.from(CustomFonts.class);
        criteria.select(root);

        criteria.where(new Predicate[]{
                builder.equal(root.get(CustomFonts_.isActive), true),
                builder.equal(root.get(SoftDeletableEntityImpl_.remove), false)});

        List<CustomFonts> customFonts = em().createQuery(criteria).getResultList();

        if(!customFonts.isEmpty()) {
            return customFonts.get(0);
        }
        return null;
    }

    /**
     * Lists fonts not removed, ordered by ascending id.
     */
    @Override
    public List<CustomFonts> getAllExceptDeleted() {

        CriteriaBuilder builder = em().getCriteriaBuilder();
        CriteriaQuery<CustomFonts> criteria = builder.createQuery(CustomFonts.class);
        Root<CustomFonts> root = criteria.from(CustomFonts.class);
        criteria.select(root);

        criteria.where(
                builder.equal(root.get(SoftDeletableEntityImpl_.remove), false))
                .orderBy(new Order[]{builder.asc(root.get(BaseEntityImpl_.id))});

        List<CustomFonts> customFonts = em().createQuery(criteria).getResultList();

        // When no fonts remain, callers get null rather than an empty list.
        if(!customFonts.isEmpty()) {
            return customFonts;
        }

        return null;
    }
}

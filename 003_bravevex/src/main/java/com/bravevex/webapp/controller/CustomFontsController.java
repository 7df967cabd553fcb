/*
 * Exposes HTTP endpoints to upload, activate, stream, delete and list custom fonts, and hands the
 * storage work to CustomFontsManager. Every endpoint except the file stream first reads the
 * organization id from the session and checks MANAGE_PROJECTS permission on it through
 * SecurityHelper. If the check fails, the endpoint throws an ACCESS_DENIED RMsisException instead
 * of returning a response. A successful call returns a ModelAndView holding a "result" map with a
 * "hasErrors" flag plus its payload. The font file endpoint writes bytes straight to the servlet
 * output stream and builds no model.
 */
package com.bravevex.webapp.controller;

import com.bravevex.exception.ET;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.rmsis.model.CustomFonts;
import com.bravevex.service.CustomFontsManager;
import com.bravevex.utils.EntityUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Controller is responsible to handle all CRUD operations of CustomFonts.
 */
@Controller
public class CustomFontsController extends DefaultController{

    @Autowired
    private CustomFontsManager customFontsManager;

    /**
     * Guards addFont, setActiveFont, deleteFont and getCustomFontList; readFontFile makes no call
     * to it.
     */
    @Autowired
    private SecurityHelper security;

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Add font from the uploaded font file.
     *
     * @param multipartFile MultipartFile
     * @param session HttpSession
     * @return ModelAndView
     * @throws RMsisException throws app controlled
     */
    @PostMapping(path = "apis/addFont")
    public ModelAndView addFont(@RequestParam(value = "fontFile") MultipartFile multipartFile,
                                HttpSession session) throws IOException, RMsisException {
        Map<String, Object> result = new HashMap<>();
        // The organization comes from the session, not from a request parameter. The cast assumes
        // the attribute is a Long, and a missing attribute passes null to the permission check.
        Long orgId = (Long) session.getAttribute("organizationId");

        if (security.hasOrgPermission(orgId, Permission.MANAGE_PROJECTS)) {
            // A null or zero-byte upload is rejected with EMPTY_UPLOAD before the manager is
            // called, so addFont on the manager only ever sees a non-empty file.
            if (multipartFile != null && !multipartFile.isEmpty()) {
                CustomFonts customFonts = customFontsManager.addFont(multipartFile);
                // The saved entity is sent back as a map so the client can show the new font
                // without fetching the list again.
                result.put("customFont", customFonts.toMap());
                result.put("hasErrors", false);
                return new ModelAndView().addObject("result", result);
            }else{
                result.put("hasErrors", true);
                throw new RMsisException(ET.EMPTY_UPLOAD, "Font");
            }
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    /**
     * To set arbitrary active font.
     *
     * @param id CustomFonts
     * @param session HttpSession
     * @return ModelAndView
     * @throws RMsisException throws app controlled
     */
    @RequestMapping(path = "apis/setActiveFont")
    public ModelAndView setActiveFont(@RequestParam(value = "fontId") Long id,
                                      HttpSession session) throws RMsisException {
        Map<String, Object> result = new HashMap<>();
        Long orgId = (Long) session.getAttribute("organizationId");
        if (security.hasOrgPermission(orgId, Permission.MANAGE_PROJECTS)) {
            // A null from the manager does not throw. It gives a normal response with hasErrors
            // true and no "customFont" entry.
            CustomFonts customFont = customFontsManager.setActiveFont(id);
            if (customFont != null) {
                result.put("customFont", customFont.toMap());
                result.put("hasErrors", false);
            } else {
                result.put("hasErrors", true);
            }
            return new ModelAndView().addObject("result", result);
        } else {
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    /**
     * Method to write the font file to the response.
     *
     * @param id CustomFonts
     * @param response HttpServletResponse
     * @throws RMsisException throws app controlled
     * @throws IOException throws generic exception
     */
    @RequestMapping(value = "files/readFontFile/{id}", method = RequestMethod.GET)
    @ResponseBody
    public void readFontFile(@PathVariable("id") Long id, HttpServletResponse response)
            throws RMsisException, IOException {
        // Try-with-resources closes the response stream once the copy ends. An IOException during
        // the copy is logged and not rethrown. An RMsisException from the manager is not caught
        // here and propagates after the stream is closed and the buffer flushed.
        try (OutputStream responseOutputStream = response.getOutputStream()) {
            customFontsManager.copyFileToResponseOutputStream(id, responseOutputStream);
        } catch (IOException e) {
            LOGGER.error("Error writing to response outputstream: {}", e.getMessage());
        } finally {
            // Runs on success, on a logged IOException and on a propagating RMsisException, so any
            // buffered output is pushed to the client in each case.
            response.flushBuffer();
        }
    }

    /**
     * Method to delete Custom Fonts from db.
     *
     * @param fontIds List of CustomFonts id
     * @param session HttpSession
     * @return ModelAndView
     * @throws RMsisException throws app controlled
     */
    @RequestMapping(path = "apis/deleteFont")
    public ModelAndView deleteFont(@RequestParam(value = "fontIds") List<Long> fontIds,
                                   HttpSession session) throws RMsisException {
        Map<String, Object> result = new HashMap<>();
        Long orgId = (Long) session.getAttribute("organizationId");
        if (security.hasOrgPermission(orgId, Permission.MANAGE_PROJECTS)) {
            // A single request can hold several ids, for example fontIds=3,7 binds to the list [3,
            // 7], and the whole list goes to the manager in one call.
            customFontsManager.deleteFonts(fontIds);
            // The ids are echoed back exactly as the client sent them, not as a list confirmed by
            // the manager.
            result.put("deletedFontIds", fontIds);
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            result.put("hasErrors", true);
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }

    /**
     * Method to retrieve all the custom fonts.
     *
     * @param session the http session.
     * @return the model and view.
     * @throws RMsisException the custom exception.
     */
    @RequestMapping("apis/getCustomFontsList")
    public ModelAndView getCustomFontList(HttpSession session) throws RMsisException {
        Map<String, Object> result = new HashMap<>();
        Long orgId = (Long) session.getAttribute("organizationId");
        if (security.hasOrgPermission(orgId, Permission.MANAGE_PROJECTS)) {
            // The manager's result is cast to a raw Collection and passed to
            // EntityUtils.getDomainHashMap, and that output becomes the "fonts" payload.
            result.put("fonts", EntityUtils.getDomainHashMap((Collection) customFontsManager.getAllExceptDeleted()));
            result.put("hasErrors", false);
            return new ModelAndView().addObject("result", result);
        } else {
            result.put("hasErrors", true);
            throw new RMsisException(ET.ACCESS_DENIED, null);
        }
    }
}

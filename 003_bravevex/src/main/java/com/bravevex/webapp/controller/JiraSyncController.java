package com.bravevex.webapp.controller;

import com.bravevex.Util;
import com.bravevex.exception.RMsisException;
import com.bravevex.rmsis.Permission;
import com.bravevex.rmsis.SecurityHelper;
import com.bravevex.service.ProjectManager;
import com.bravevex.service.sync.RMsisSyncStatusManager;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class JiraSyncController extends DefaultController implements ApplicationContextAware {
	
	private static final Log LOG = LogFactory.getLog(JiraSyncController.class);
    
    @Autowired
    private RMsisSyncStatusManager rmsisSyncStatusManager;
    
    @Autowired
    private ProjectManager projectManager;
    
    @Autowired
    private SecurityHelper security;
    
    private ApplicationContext applicationContext;
    
	@Override
	public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
		this.applicationContext = applicationContext;
	}
    
    @RequestMapping("apis/resetSync")
	public ModelAndView resetArtifactSync(HttpServletRequest request,HttpSession session,
			@RequestParam(value = "projectId", required = true) Long projectId) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
		    if(projectId == null || projectId <= 0) {
                throw new RMsisException(64, "project");
            }
            result.put("projectId", projectId);
            if (security.hasPermission(projectId, Permission.MANAGE_PROJECT_CONFIGURATION)) { 
		        rmsisSyncStatusManager.resetArtifactSyncforProjectId(projectId);
            }
            result.put("hasErrors", false);
		} catch (Exception e) {
			Util.handleException(e, result, LOG);	
		}
		return new ModelAndView().addObject("result", result);
	}
    
    @RequestMapping("apis/syncArtifacts")
	public ModelAndView syncArtifacts(@RequestParam(value = "projectId", required = true) Long projectId) throws RMsisException {

		Map<String, Object> result = new HashMap<String, Object>();
		try {
		    if(projectId != null && projectId > 0){
		        rmsisSyncStatusManager.syncArtifactsforProjectId(projectId, true);
    		    result.put("hasErrors", false);
            }
		} catch (Exception e) {
			Util.handleException(e, result, LOG);	
		}
		return new ModelAndView().addObject("result", result);
	}
}

/*
 * Spring component that, after its fields are autowired, prints a banner with the number of
 * Injectable beans found and then passes itself to each one, giving them access to shared beans
 * such as the test case DAO.
 */
package com.bravevex;

import com.bravevex.dao.TestCaseDao;

import java.util.HashSet;
import java.util.Set;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class BeansManager implements InitializingBean {
    @Autowired
    public TestCaseDao testCaseDao;

    @Autowired
    private Set<Injectable> injectables = new HashSet<Injectable>();

    @Override
    public void afterPropertiesSet() {
        System.out.println("********************************************************************************************************");
        System.out.println(new StringBuilder(" Hello world : ").append(this.injectables.size()).toString());
        System.out.println("********************************************************************************************************");
        // Field injection replaces the default empty set with all Injectable beans, visited in no
        // defined order.
        for (Injectable injectableItem : injectables) {
            injectableItem.inject(this);
        }

    }


}

/*
 * Callback contract for beans handed the BeansManager after its autowiring completes.
 */
package com.bravevex;

public interface Injectable {
    void inject(BeansManager beansManager);
}

/*
 * Keeps the Spring context in a static field when Spring hands it over, so code outside the
 * container can look up beans by type.
 */
package xin.alum.aio.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Spring 上下文工具
 */
@Component
public class ApplicationContextUtil implements ApplicationContextAware {

    /** Spring 上下文 */
    private static ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        // The field is static, so each refreshed context replaces the previous one; the example
        // and the cluster test each refresh a new one.
        context = applicationContext;
    }

    /**
     * @return 指定类型的 Bean, 无上下文或无此 Bean 时为 null
     */
    public static <T> T getBean(Class<T> clazz) {
        // getIfAvailable returns null when no bean of the type exists, and throws when several
        // match and none is primary.
        return context == null ? null : context.getBeanProvider(clazz).getIfAvailable();
    }
}

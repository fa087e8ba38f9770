/*
 * Registers the file controller, the services and the template support by component scan, and
 * defines the two beans they share. These are a four-thread pool for background work and a
 * RestTemplate rooted at the file server address.
 */
package com.el.coordinator.boot.fsm.config;

import com.el.coordinator.boot.fsm.controller.FileController;
import com.el.coordinator.boot.fsm.service.FileService;
import com.el.coordinator.boot.fsm.support.FsmTmplSupport;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.client.RestTemplate;

/**
 * 文件服务自动配置：控制器、服务，以及访问文件服务器（fsm.server-addr）的客户端
 */
@Configuration
@ComponentScan(basePackageClasses = {FileController.class, FileService.class, FsmTmplSupport.class})
public class FsmAutoConfiguration {

  @Bean("yst_el_taskExecutor")
  public ThreadPoolTaskExecutor ystElTaskExecutor() {
    ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
    // Only the core size is set, so queue and maximum keep the ThreadPoolTaskExecutor defaults;
    // with its unbounded queue, at most four tasks run at once.
    executor.setCorePoolSize(4);
    executor.setThreadNamePrefix("fsm-task-");
    return executor;
  }

  @Bean
  public RestTemplate fsmRestTemplate(RestTemplateBuilder builder,
      @Value("${fsm.server-addr:http://localhost:9090}") String serverAddr) {
    // The root URI lets callers pass bare paths such as /files; without fsm.server-addr it points
    // to localhost port 9090.
    return builder.rootUri(serverAddr).build();
  }
}

/*
 * Endpoints the library tests call: echo returns bound parameters, fail throws, sign returns its
 * JSON body unchanged, and export hands a table to a view named after the path type.
 */
package cn.talretia.ms.demo.web;

import cn.talretia.common.feature.redis.Cache;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class WebDemoController {

    @GetMapping("/web-demo/echo")
    public List<Object> echo(@RequestParam LocalDateTime time, @RequestParam Cache cache) {
        return List.of(time.toString(), cache);
    }

    @GetMapping("/web-demo/fail")
    public String fail() {
        throw new IllegalStateException("boom");
    }

    @PostMapping("/web-demo/sign")
    public Map<String, Object> sign(@RequestBody Map<String, Object> body) {
        return body;
    }

    @GetMapping("/web-demo/export/{type}")
    public ModelAndView export(@PathVariable String type, @RequestParam(defaultValue = "2") int rows) {
        return new ModelAndView(type + "ExportView", Map.of("fileName", "report",
                "rows", List.of(List.of("name", "age"), List.of("alice", 30)).subList(0, rows)));
    }
}

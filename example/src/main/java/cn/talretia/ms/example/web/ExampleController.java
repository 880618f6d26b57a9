/*
 * Exposes demo HTTP endpoints that exercise the shared library: notes stored through NoteService
 * and NoteDao, data-source routing, table export through named views, parameter conversion,
 * storage tokens, SMS, Weixin OAuth, access tokens and JSAPI payment, and the global error
 * handling. Most handlers delegate straight to one injected helper and return its result as the
 * response body.
 */
package cn.talretia.ms.example.web;

import cn.talretia.common.feature.oss.OssHelper;
import cn.talretia.common.feature.redis.Cache;
import cn.talretia.common.feature.sms.SmsHelper;
import cn.talretia.common.third.weixin.client.WeixinCgiClient;
import cn.talretia.common.third.weixin.client.WeixinPayV3Client;
import cn.talretia.common.third.weixin.client.WeixinSnsClient;
import cn.talretia.ms.example.repository.jpa.dao.NoteDao;
import cn.talretia.ms.example.repository.jpa.entity.Note;
import cn.talretia.ms.example.service.NoteService;

import jakarta.annotation.Resource;

import java.security.Principal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.ModelAndView;

@RestController
public class ExampleController {
    @Resource
    private NoteService noteService;
    @Resource
    private NoteDao noteDao;
    @Resource
    private OssHelper ossHelper;
    @Resource
    private SmsHelper smsHelper;
    @Resource
    private WeixinSnsClient weixinSnsClient;
    @Resource
    private WeixinCgiClient weixinCgiClient;
    /**
     * Looked up lazily so the controller starts even when no pay client bean exists; getObject
     * fails only when the pay endpoint is called.
     */
    @Resource
    private ObjectProvider<WeixinPayV3Client> weixinPayV3Client;

    @GetMapping("/me")
    public String me(Principal principal) {
        return principal.getName();
    }

    @PostMapping("/notes")
    public Note create(@RequestParam String text) {
        return this.noteService.create(text);
    }

    @GetMapping("/notes")
    public List<Note> notes() {
        return this.noteDao.findAll();
    }

    @GetMapping("/datasource")
    public Map<String, String> datasource() {
        // Both methods go through the proxied service, so the "slave" annotation on slaveDatabase
        // can take effect for the second value.
        return Map.of("default", this.noteService.database(), "annotated", this.noteService.slaveDatabase());
    }

    @GetMapping("/export/{type}")
    public ModelAndView export(@PathVariable String type) {
        List<List<?>> rows = new ArrayList<>();
        rows.add(List.of("id", "text", "createdBy", "createdTime"));
        for (Note note : this.noteDao.findAll()) {
            // String.valueOf turns a missing creator or time into the text "null", since List.of
            // throws NullPointerException on null elements.
            rows.add(List.of(note.getId(), note.getText(), String.valueOf(note.getCreatedBy()), String.valueOf(note.getCreatedTime())));
        }
        // The path segment picks the view bean, e.g. type "csv" resolves the view named
        // "csvExportView", which receives the file name and rows in its model.
        return new ModelAndView(type + "ExportView", Map.of("fileName", "notes", "rows", rows));
    }

    @GetMapping("/params")
    public Map<String, Object> params(@RequestParam LocalDateTime time, @RequestParam Cache cache) {
        // Shows how the request strings were converted: the time, the cache's enum name and its
        // expiry in ISO-8601 form, e.g. PT30M for TOKEN_CACHE.
        return Map.of("time", time, "cache", cache.name(), "expire", cache.getExpire().toString());
    }

    @GetMapping("/oss/token")
    public Map<String, Object> ossToken() {
        return this.ossHelper.genToken();
    }

    @PostMapping("/sms")
    public String sms(@RequestParam String phone, @RequestParam String code) {
        // The two middle arguments are fixed strings; only the phone and the template value "code"
        // come from the request.
        return this.smsHelper.send(phone, "yqfw", "SMS_0001", Map.of("code", code));
    }

    @GetMapping("/weixin/sns")
    public Map<String, Object> weixinSns(@RequestParam String code) {
        return this.weixinSnsClient.oauth2AccessToken(code);
    }

    @GetMapping("/weixin/token")
    public String weixinToken() {
        return this.weixinCgiClient.getAccessToken();
    }

    @PostMapping("/weixin/pay")
    public Map<String, String> weixinPay(@RequestParam String openid, @RequestParam int total) {
        // The order number is "T" plus the current epoch milliseconds, so two payments requested
        // in the same millisecond share a number.
        return this.weixinPayV3Client.getObject().jsapiPay("T" + System.currentTimeMillis(), "yqfw example", total, openid);
    }

    @GetMapping("/error-demo")
    public String error() {
        // Always throws, so the global handler's 500 response can be seen.
        throw new IllegalStateException("Something went wrong in the example");
    }
}

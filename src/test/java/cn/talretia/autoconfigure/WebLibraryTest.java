/*
 * Drives the demo application through MockMvc, as a mock user, to check the library's web
 * features: result wrapping and parameter binding, error mapping, HMAC request signing with a time
 * window, tenant scoping from a header, and file-download views. The class properties switch each
 * feature on and pick which paths skip signing. The nested controller joins the context so the
 * scanned tenant entity and repository can be reached over HTTP.
 */
package cn.talretia.autoconfigure;

import cn.talretia.common.exception.resolver.GlobalExceptionHandler;
import cn.talretia.ms.demo.DemoApplication;
import cn.talretia.tenant.TenantDemo;
import cn.talretia.tenant.TenantDemoDao;

import jakarta.annotation.Resource;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.test.context.support.WithMockUser;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * The ignore list leaves only /web-demo/sign under signature checks, so the other tests send no
 * signing headers; the 5m range is what rejects a ten-minute-old timestamp below.
 */
@SpringBootTest(classes = {DemoApplication.class, WebLibraryTest.TenantController.class}, properties = {
        "spring.jackson.date-format=yyyy-MM-dd HH:mm:ss", "yqfw.show-real-error=true",
        "yqfw.param-sign.enabled=true", "yqfw.param-sign.secret-key=k", "yqfw.param-sign.timestamp-range=5m",
        "yqfw.param-sign.ignore-path-pattern=/web-demo/echo,/web-demo/fail,/web-demo/export/*,/tenant-demo",
        "yqfw.tenant-enable=true", "yqfw.scan.entity=cn.talretia.tenant", "yqfw.scan.dao=cn.talretia.tenant",
        "yqfw.download.excel=true", "yqfw.download.pdf=true", "yqfw.download.word=true"
})
@AutoConfigureMockMvc
@WithMockUser
class WebLibraryTest {
    @Resource
    private MockMvc mockMvc;

    @Test
    void resultsAreWrappedAndParametersConverted() throws Exception {
        // The time string follows the configured date format and comes back in ISO form through
        // toString; the cache name is expected to bind to the Cache interface and serialize back
        // as the same name.
        this.mockMvc.perform(get("/web-demo/echo").param("time", "2024-01-02 03:04:05").param("cache", "TEST_CACHE"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.code").value("SUCCESS"))
                .andExpect(jsonPath("$.data[0]").value("2024-01-02T03:04:05"))
                .andExpect(jsonPath("$.data[1]").value("TEST_CACHE"));
    }

    @Test
    void errorsBecomeSystemErrorAndMvcErrorsKeepStatus() throws Exception {
        // With show-real-error on, the thrown message reaches the client; a handler built
        // directly, outside that configuration, reports the generic text.
        this.mockMvc.perform(get("/web-demo/fail")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.code").value("SYSTEM_ERROR")).andExpect(jsonPath("$.message").value("boom"));
        assertThat(new GlobalExceptionHandler().handleException(new IllegalStateException("boom")).getBody().getMessage())
                .isEqualTo("System error");
        // Missing required parameters give 400 and a POST to a GET-only mapping gives 405, so
        // framework errors keep their own status instead of becoming 500.
        this.mockMvc.perform(get("/web-demo/echo")).andExpect(status().isBadRequest());
        this.mockMvc.perform(post("/web-demo/echo")).andExpect(status().isMethodNotAllowed());
    }

    @Test
    void signedRequestsPassAndOthersGet400() throws Exception {
        long now = System.currentTimeMillis();
        // The URL sends b=2&a=1 but the signature covers a=1&b=2, so the check is expected to
        // order parameters by name; signing b=3 breaks the match.
        signed(now, "a=1&b=2").andExpect(status().isOk()).andExpect(jsonPath("$.data.x").value(1));
        signed(now, "a=1&b=3").andExpect(status().isBadRequest()).andExpect(jsonPath("$.code").value("SIGN_ERROR"));
        // 600000 ms is ten minutes, outside the five-minute window.
        signed(now - 600_000, "a=1&b=2").andExpect(status().isBadRequest())
                .andExpect(jsonPath("$.code").value("TIMESTAMP_ERROR"));
        // With no signing headers at all, the timestamp check reports first.
        this.mockMvc.perform(post("/web-demo/sign")).andExpect(jsonPath("$.code").value("TIMESTAMP_ERROR"));
    }

    // Signs timestamp, parameter string and JSON body, joined by newlines, with HMAC-SHA256 under
    // the configured key, hex-encodes it and posts the body with both headers.
    private ResultActions signed(long timestamp, String params) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("k".getBytes(), "HmacSHA256"));
        String sign = HexFormat.of().formatHex(mac.doFinal((timestamp + "\n" + params + "\n{\"x\":1}").getBytes()));
        return this.mockMvc.perform(post("/web-demo/sign?b=2&a=1").header("X-Timestamp", timestamp).header("X-Sign", sign)
                .contentType(MediaType.APPLICATION_JSON).content("{\"x\":1}"));
    }

    @Test
    void tenantHeaderScopesEntities() throws Exception {
        // The first call saves under tenant t1; t2 then sees nothing while t1 still sees its row,
        // so findAll is filtered by the header's tenant.
        this.mockMvc.perform(get("/tenant-demo").param("name", "a").header("X-Tenant-Id", "t1"))
                .andExpect(jsonPath("$.data").value("t1:a"));
        this.mockMvc.perform(get("/tenant-demo").header("X-Tenant-Id", "t2")).andExpect(jsonPath("$.data").isEmpty());
        this.mockMvc.perform(get("/tenant-demo").header("X-Tenant-Id", "t1")).andExpect(jsonPath("$.data").value("t1:a"));
    }

    @Test
    void viewsDownloadFiles() throws Exception {
        // Each row gives the view prefix, file extension and leading bytes of that format; xlsx
        // and docx are zip containers, hence PK.
        for (String[] type : new String[][]{{"excel", "xlsx", "PK"}, {"pdf", "pdf", "%PDF"}, {"word", "docx", "PK"}}) {
            MockHttpServletResponse response = this.mockMvc.perform(get("/web-demo/export/" + type[0])).andReturn().getResponse();
            assertThat(response.getHeader("Content-Disposition")).contains("filename*=UTF-8''report." + type[1]);
            // ISO-8859-1 maps each byte to one char, so binary headers compare as text.
            assertThat(response.getContentAsString(StandardCharsets.ISO_8859_1)).startsWith(type[2]);
            // rows=0 trims the table to empty, and the view must still produce a valid file.
            assertThat(this.mockMvc.perform(get("/web-demo/export/" + type[0]).param("rows", "0")).andReturn().getResponse()
                    .getContentAsString(StandardCharsets.ISO_8859_1)).startsWith(type[2]);
        }
    }

    @RestController
    static class TenantController {
        @Resource
        private TenantDemoDao tenantDemoDao;

        @GetMapping("/tenant-demo")
        List<String> tenants(@RequestParam(required = false) String name) {
            if (name != null) {
                TenantDemo demo = new TenantDemo();
                demo.name = name;
                this.tenantDemoDao.save(demo);
            }
            return this.tenantDemoDao.findAll().stream().map(demo -> demo.tenant + ":" + demo.name).toList();
        }
    }
}

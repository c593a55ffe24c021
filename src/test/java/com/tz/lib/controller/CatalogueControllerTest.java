/*
 * Tests the classification and shelf endpoints over MockMvc, with both tables emptied before each
 * test. A small send helper posts or deletes with a JSON body. Each test then reads the lists back
 * to check what was really stored or removed, including after refused requests.
 */
package com.tz.lib.controller;

import static org.hamcrest.Matchers.hasSize;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.tz.lib.repository.LibraryClassificationRepository;
import com.tz.lib.repository.ShelfRepository;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

/**
 * Jobs 2 and 3: the classification table and the shelves.
 */
@SpringBootTest
@AutoConfigureMockMvc
class CatalogueControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ShelfRepository shelfRepository;

    @Autowired
    private LibraryClassificationRepository classificationRepository;

    @BeforeEach
    void clear() {
        shelfRepository.deleteAll();
        classificationRepository.deleteAll();
    }

    /**
     * Any method other than "POST" is sent as DELETE. Both carry the given JSON body.
     */
    private ResultActions send(String method, String path, String json) throws Exception {
        return mvc.perform((method.equals("POST") ? post(path) : delete(path))
                .contentType(MediaType.APPLICATION_JSON).content(json));
    }

    @Test
    void classificationsAreSavedListedAndDeleted() throws Exception {
        // Classifications are saved as a list, and the reply is the saved list with database ids,
        // so the first id can be read back.
        String saved = send("POST", "/api/library-classification",
                "[{\"classificationName\":\"马列主义\",\"classificationLetter\":\"A\",\"classificationDescription\":\"马克思主义\",\"shelfNumber\":1},"
                        + "{\"classificationName\":\"哲学\",\"classificationLetter\":\"B\",\"classificationDescription\":\"哲学、宗教\",\"shelfNumber\":2}]")
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        Integer id = JsonPath.read(saved, "$[0].id");

        mvc.perform(get("/api/library-classification")).andExpect(jsonPath("$", hasSize(2)));
        // A successful delete answers with plain text, not JSON.
        mvc.perform(delete("/api/library-classification/" + id)).andExpect(content().string("删除成功"));
        mvc.perform(get("/api/library-classification"))
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].classificationLetter").value("B"));
    }

    @Test
    void eachEmptyClassificationFieldIsRefusedWithItsMessage() throws Exception {
        // Map.of gives no iteration order, so each case must be refused on its own. Some cases
        // send an empty string and others omit the field, and both count as empty. The empty list
        // has a message of its own.
        Map<String, String> cases = Map.of(
                "[]", "分类信息不能为空！",
                "[{\"classificationName\":\"\",\"classificationLetter\":\"A\",\"classificationDescription\":\"d\",\"shelfNumber\":1}]", "分类名称不能为空！",
                "[{\"classificationName\":\"n\",\"classificationDescription\":\"d\",\"shelfNumber\":1}]", "分类字母不能为空！",
                "[{\"classificationName\":\"n\",\"classificationLetter\":\"A\",\"classificationDescription\":\"\",\"shelfNumber\":1}]", "分类描述不能为空！",
                "[{\"classificationName\":\"n\",\"classificationLetter\":\"A\",\"classificationDescription\":\"d\"}]", "书架号不能为空！");
        for (Map.Entry<String, String> c : cases.entrySet()) {
            send("POST", "/api/library-classification", c.getKey())
                    .andExpect(status().isBadRequest()).andExpect(content().string(c.getValue()));
        }
        // Not even the valid-looking parts of the refused lists were saved.
        mvc.perform(get("/api/library-classification")).andExpect(jsonPath("$", hasSize(0)));
    }

    @Test
    void shelvesAreCreatedImportedUpdatedAndDeleted() throws Exception {
        // Creating one shelf answers 201 with the stored shelf, and its used capacity starts at 0.
        String created = send("POST", "/api/shelves",
                "{\"shelfCode\":\"1（A）—1—1\",\"shelfName\":\"第1架第1层第1格\",\"capacity\":1,\"face\":\"A\"}")
                .andExpect(status().isCreated())
                .andExpect(jsonPath("$.face").value("A"))
                .andExpect(jsonPath("$.usedCapacity").value(0))
                .andReturn().getResponse().getContentAsString();
        Integer id = JsonPath.read(created, "$.id");

        // Importing a list answers 200 with the saved shelves, whose ids feed the batch delete
        // below.
        String imported = send("POST", "/api/shelves/import",
                "[{\"shelfCode\":\"1（A）—1—2\",\"shelfName\":\"第1架第1层第2格\",\"capacity\":5,\"face\":\"A\"},"
                        + "{\"shelfCode\":\"1（B）—1—1\",\"shelfName\":\"第1架第1层第1格\",\"capacity\":5,\"face\":\"B\"}]")
                .andExpect(status().isOk()).andReturn().getResponse().getContentAsString();
        List<Integer> importedIds = JsonPath.read(imported, "$[*].id");

        // Posting to an existing id updates that shelf even though the body has no face.
        send("POST", "/api/shelves/" + id, "{\"shelfCode\":\"1（A）—1—1\",\"shelfName\":\"改名\",\"capacity\":3}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.shelfName").value("改名"))
                .andExpect(jsonPath("$.capacity").value(3));
        // Posting to id 0 creates a new shelf, answering 200 rather than 201, which brings the
        // count to four.
        send("POST", "/api/shelves/0", "{\"shelfCode\":\"2（A）—1—1\",\"shelfName\":\"第2架第1层第1格\",\"capacity\":2,\"face\":\"A\"}")
                .andExpect(status().isOk())
                .andExpect(jsonPath("$.face").value("A"));
        mvc.perform(get("/api/shelves")).andExpect(jsonPath("$", hasSize(4)));

        mvc.perform(delete("/api/shelves/" + id)).andExpect(status().isOk());
        // List.toString gives "[a, b]", which is also a valid JSON array of ids.
        send("DELETE", "/api/shelves/batch-delete", importedIds.toString()).andExpect(status().isOk());
        mvc.perform(get("/api/shelves"))
                .andExpect(jsonPath("$", hasSize(1)))
                .andExpect(jsonPath("$[0].shelfCode").value("2（A）—1—1"));
    }

    @Test
    void badShelfRequestsAreRefused() throws Exception {
        send("POST", "/api/shelves", "{\"shelfName\":\"无编码\",\"capacity\":1,\"face\":\"A\"}")
                .andExpect(status().isBadRequest()).andExpect(content().string("层架号编码和层架名不能为空！"));
        // Id 0 also goes through a check, so a shelf without a name is refused there too.
        send("POST", "/api/shelves/0", "{\"shelfCode\":\"1（A）—1—1\",\"capacity\":1,\"face\":\"A\"}")
                .andExpect(status().isBadRequest());
        mvc.perform(delete("/api/shelves/999999")).andExpect(status().isNotFound());
        // An empty id list is refused rather than treated as a no-op.
        send("DELETE", "/api/shelves/batch-delete", "[]").andExpect(status().isBadRequest());
        // None of the refused requests left a shelf behind.
        mvc.perform(get("/api/shelves")).andExpect(jsonPath("$", hasSize(0)));
    }
}

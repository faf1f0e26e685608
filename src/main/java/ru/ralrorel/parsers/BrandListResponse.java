package ru.ralrorel.parsers;

import ru.ralrorel.model.Brand;

/**
 * Reply of GET get/... and the preloaded raw list: {"err":0,"list":[Brand, ...]}; Gson resolves
 * the list's element type from this class.
 */
public class BrandListResponse extends ListResponse<Brand> {
}
